/*
 * Converts a message between XML and text formats, choosing the conversion from a type string.
 * XML_TO_TXT and TXT_TO_XML run a TCLProcessor with a map file read from sourceFile, and every
 * other value, null included, runs an XSL stylesheet through XSLTransformer. The processors are
 * created on first use and kept in the instance for later calls. Each failure is logged and
 * rethrown as a new Exception whose message puts a fixed prefix before the original message and
 * whose cause is the original exception.
 */
package com.telnolia.commons.xml.transformer;

import com.telnolia.commons.xml.transformer.tcl.TCLProcessor;
import com.telnolia.commons.xml.transformer.xsl.XSLTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por transformar arquivos (XML->TXT/TXT->XML/...)
 */

public class Transformer {

  private static final Logger LOG = LoggerFactory.getLogger(Transformer.class);
  /**
   * Indica transformação de um XML em um TXT
   */
  public static final String TRANSFORMER_XML_TO_TXT = "XML_TO_TXT";
  /**
   * Indica transformação de um TXT em um XML
   */
  public static final String TRANSFORMER_TXT_TO_XML = "TXT_TO_XML";
  /**
   * Indica transformação de um XML em um XML
   */
  public static final String TRANSFORMER_XML_TO_XML = "XML_TO_XML";
  
  private transient TCLProcessor processor;
  private transient XSLTransformer xslTransformer;
  
  public byte[] transformerMessage(byte[] message, String transformerType, String sourceFile) throws Exception {
    LOG.debug("Iniciou transformação de arquivo... ", Transformer.class);
    byte[] returnMessage = null;
    if (TRANSFORMER_XML_TO_TXT.equals(transformerType)) {
      returnMessage = transformerXmlToTxt(message, sourceFile);
    } else if (TRANSFORMER_TXT_TO_XML.equals(transformerType)) {
      returnMessage = transformerTxtToXml(message, sourceFile);
    } else {
      // Any type other than the two text constants lands here, for example "XML_TO_XML" or a
      // lowercase "xml_to_txt".
      returnMessage = transformerXmlToXml(message, sourceFile);
    }
    return returnMessage;
  }
  
  private byte[] transformerXmlToTxt(byte[] transformFile, String sourceFile) throws Exception {
    byte[] transformFileOutput = null;
    try {
      LOG.debug("Arquivo XML intermediario transformado para TXT pelo TCL: " + sourceFile, Transformer.class);
      // sourceFile is the path of the map file. It is opened before the processor is created, so a
      // missing file fails at once with FileNotFoundException, which is wrapped below.
      InputStream bMap = new FileInputStream(sourceFile);
      if (processor == null) {
        processor = new TCLProcessor();
      }
      InputStream bais = new ByteArrayInputStream(transformFile);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        // The processor reads the XML from bais and the map from bMap and writes the text to baos,
        // and the output is copied only if this call returns.
        processor.XML2Txt(bais, bMap, baos);
        transformFileOutput = baos.toByteArray();
      } finally {
        // Only the map stream holds a file handle, because closing a ByteArrayOutputStream has no
        // effect.
        if (bMap != null) {
          bMap.close();
        }
        if (baos != null) {
          baos.close();
        }
      }
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new Exception("Erro ao transformar mensagem: " + e.getMessage(), e);
    }
    return transformFileOutput;
  }
  
  
  
  private byte[] transformerTxtToXml(byte[] transformFile, String sourceFile) throws Exception {
    byte[] transformFileOutput = null;
    try {
      LOG.debug("Arquivo TXT transformado para XML intermediario pelo TCL: " + sourceFile, Transformer.class);
      InputStream bMap = new FileInputStream(sourceFile);
      if (processor == null) {
        processor = new TCLProcessor();
      }
      InputStream bais = new ByteArrayInputStream(transformFile);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        // Same flow as the XML-to-text path with the direction reversed: text goes in and XML
        // comes out.
        processor.Txt2XML(bais, bMap, baos);
        transformFileOutput = baos.toByteArray();
      } finally {
        if (bMap != null) {
          bMap.close();
        }
        if (baos != null) {
          baos.close();
        }
      }
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new Exception("Erro ao transformar mensagem: " + e.getMessage(), e);
    }
    return transformFileOutput;
  }
  
  private byte[] transformerXmlToXml(byte[] transformFile, String sourceFile) throws Exception {
    byte[] transformFileOutput = null;
    try {
      LOG.debug("Arquivo XML transformado para XML intermediario pelo XLS: " + sourceFile, Transformer.class);
      if (xslTransformer == null) {
        xslTransformer = new XSLTransformer();
      }
      // Here sourceFile is the stylesheet path, passed on unchanged.
      transformFileOutput = xslTransformer.xmlToXml(transformFile, sourceFile);
    } catch (Exception e) {
      LOG.error(e.getMessage());
      throw new Exception("Erro ao transformar mensagem: " + e.getMessage(), e);
    }
    
    return transformFileOutput;
  }
}
