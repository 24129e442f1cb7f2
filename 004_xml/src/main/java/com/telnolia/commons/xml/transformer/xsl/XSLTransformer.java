/*
 * Applies an XSL stylesheet read from a file path to an XML message held in bytes, using one
 * XSLProcessor shared by all instances. The input and output messages are written to the trace log
 * only when tracing is enabled, because building those strings copies the whole message.
 */
package com.telnolia.commons.xml.transformer.xsl;

import com.telnolia.base.xml.XSLProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSLTransformer  {
  
  private static final Logger LOG = LoggerFactory.getLogger(XSLTransformer.class);
  
  private static final XSLProcessor XSL_PARSER = new XSLProcessor();

  public byte[] xmlToXml(byte[] transformFile, String sourceFile) throws Exception {
    byte[] transformFileOutput = null;
    ByteArrayInputStream bis = null;
    ByteArrayOutputStream baos = null;
    try {            
      Properties props = new Properties();
      if (LOG.isTraceEnabled()) {
        LOG.trace("Mensagem de Entrada: [" + new String(transformFile) + "]");
      }
      bis = new ByteArrayInputStream(transformFile);
      baos = new ByteArrayOutputStream();
      InputStream bMap = new FileInputStream(sourceFile);
      try {
        XSL_PARSER.XSL(bis, bMap, baos, props);
      } finally {
        bMap.close();
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("Mensagem de Saída: [" + new String(baos.toByteArray()) + "]");
      }
    } catch (Exception e) {
      LOG.error("[XSLTransformer] " + e.getMessage(), e);
      // The original exception becomes the cause, and the finally block below still runs before
      // the exception propagates.
      throw new Exception(e);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        }catch (IOException e) {
          LOG.debug(e.getMessage(), e);
        }
      }
      if (baos != null) {
        try {
          baos.close();
        }catch (IOException e) {
          LOG.debug(e.getMessage(), e);
        }
        // Reading after close works because closing a ByteArrayOutputStream has no effect. The
        // result is set even on failure, but it is returned only on success.
        transformFileOutput = baos.toByteArray();
      }
    }
    LOG.info("Mensagem transformada", XSLTransformer.class);
    return transformFileOutput;
  }
}
