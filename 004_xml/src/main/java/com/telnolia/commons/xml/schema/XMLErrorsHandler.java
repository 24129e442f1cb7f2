/*
 * Collects the SAX problems of one validation run: errors and fatal errors are each stored as a
 * prefixed message and mark the document invalid, while warnings are only logged. The validator
 * reads isValid and getErrors after validate returns.
 */
package com.telnolia.commons.xml.schema;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class XMLErrorsHandler extends DefaultHandler {

  /**
   * Warnings are logged under the validator's logger name, not this class's.
   */
  private static final Logger LOG =
          LoggerFactory.getLogger(XMLSchemaValidator.class);
  private final transient List<String> errors = new ArrayList<>();

  public transient boolean isValid = true;

  @Override
  public void error(SAXParseException exc) {
    setValidity();
    errors.add("[ERROR] " + exc.getMessage());
  }

  @Override
  public void fatalError(SAXParseException exc) {
    setValidity();
    errors.add("[FATAL] " + exc.getMessage());

  }

  @Override
  public void warning(SAXParseException exc) {
    LOG.warn(exc.getMessage());
  }

  private void setValidity() {
    isValid = false;
  }

  public List<String> getErrors() {
    return errors;
  }
}
