package com.telnolia.commons.xml.parser;

/**
 * Unchecked exception thrown when the parser pool fails; it keeps the pool's exception as its
 * cause.
 */
public class XMLParserException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public XMLParserException(Exception ex) {
    super(ex);
  }

}
