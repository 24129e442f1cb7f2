/*
 * Validates an XML document against an XSD read from a file path and returns true or false,
 * keeping the messages of the last run for getErrors. Compiled schemas are cached statically by
 * path and shared by all instances. Each call builds its own Validator and XMLErrorsHandler, so
 * the error list belongs to the instance and is replaced on every call.
 */
package com.telnolia.commons.xml.schema;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLSchemaValidator {

  private static final Logger LOG =
          LoggerFactory.getLogger(XMLSchemaValidator.class);
  private static final SchemaFactory FACTORY =
          SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
  /**
   * Guarded by its own monitor in getSchema, and the shared FACTORY is used only inside that lock.
   */
  private static final Map<String, Schema> schemaCache =
          new HashMap<>();
  private transient List<String> errors = new ArrayList<>();

  public boolean validate(byte[] message, String schemaPath) {
    return validate(new ByteArrayInputStream(message), schemaPath);
  }

  public boolean validate(InputStream xml, String schemaPath) {
    boolean result = false;
    Validator validator = null;
    errors = new ArrayList<>();
    try {
      LOG.debug("Schema: " + schemaPath);
      Schema schema = getSchema(schemaPath);
      validator = schema.newValidator();
      // Block external entities and DTDs in the validated document
      try {
        // An empty string allows no protocol, so external DTDs and schemas referenced by the
        // document are not fetched. A validator that rejects these properties throws, the
        // exception is logged, and validation goes on.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      } catch (SAXException e) {
        LOG.debug(e.getMessage(), e);
      }
      XMLErrorsHandler handler = new XMLErrorsHandler();
      validator.setErrorHandler(handler);
      validator.validate(new StreamSource(xml));
      errors = handler.getErrors();
      // A single error about the missing Signature element is tolerated
      if (errors.size() == 1 && (errors.get(0).contains("Signature}' is expected")
              || errors.get(0).contains("Signature}' \u00c3\u00a9 esperado"))) {
        // The document is accepted only when the single recorded error says the Signature element
        // is expected, in either message text. With two errors, one of them that message, the
        // result stays false.
        handler.isValid = true;
      }
      result = handler.isValid;
    } catch (Exception e) {
      // Any failure, such as an unreadable schema file, leaves result false and adds the exception
      // message to this call's fresh list.
      errors.add(e.getMessage());
      LOG.error(e.getMessage(), e);
    }
    return result;
  }

  public List<String> getErrors() {
    return errors;
  }

  private static Schema getSchema(String schemaPath) throws SAXException {
    Schema result = null;
    synchronized (schemaCache) {
      if (schemaCache.containsKey(schemaPath)) {
        result = schemaCache.get(schemaPath);
      } else {
        result = FACTORY.newSchema(new StreamSource(new File(schemaPath)));
        schemaCache.put(schemaPath, result);
      }
    }
    return result;
  }
}
