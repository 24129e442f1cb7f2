package com.telnolia.commons.xml.model;

/**
 * Unchecked exception that wraps another exception.
 * 
 * 
 */
public class XMLException extends RuntimeException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Create a new instance of this class.
   * 
   * @param ex
   *          Exception to be throwed
   */
  public XMLException(Exception ex) {
    // Keeps ex as the cause so callers need not declare checked exceptions.
    super(ex);
  }

}
