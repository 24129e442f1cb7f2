/*
 * Converts an XML message to text with a TCLProcessor and a map file read from the given path,
 * following the same steps as Transformer's XML-to-text path. It does not rethrow: any failure is
 * logged by message only and the method returns null, so callers must check for null.
 */
package com.telnolia.commons.xml.transformer.tcl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCLTransformer  {
  
  private static final Logger LOG = LoggerFactory.getLogger(TCLTransformer.class);
  
  private TCLProcessor processor;

  public byte[] transformerXmlToTxt(byte[] transformFile, String sourceFile) throws Exception{
    byte[] transformFileOutput = null;
    try {      
      InputStream bMap = new FileInputStream(sourceFile);
      if (bMap == null ){
        throw new IOException("Map '" + sourceFile + "' was not found in classpath");
      }
      // The processor is created once per instance and reused on later calls.
      if(processor == null){
        processor = new TCLProcessor();
      }
      InputStream bais = new ByteArrayInputStream(transformFile);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try{
        processor.XML2Txt(bais, bMap, baos);
        transformFileOutput = baos.toByteArray();
      }finally{
        if(bMap != null){
          bMap.close();
        }
        if(baos != null){
          baos.close();
        }
      }
    } catch (Exception e) {
      LOG.error(e.getMessage());
    }
    return transformFileOutput;
  }
  
}
