package com.telnolia.commons.xml.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Class that represents a XML document.
 * 
 * 
 */
public class XMLDoc implements Serializable, Cloneable {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Store the NG_VERSION
   */
  public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

  /**
   * Store the base name for the XML document
   */
  private final String name;

  /**
   * Root tag representation
   */
  private final XMLElement root;

  /**
   * Create a new instance of <code>XMLDoc</code> with an empty XML document.
   */
  public XMLDoc(String name) {
    // The root tag takes the document name.
    this.name = name;
    this.root = new XMLElement(name);
  }

  /**
   * Used to create a new XML document from the supplied XML element.
   * 
   * @param root
   *          a XMLElement object that represents the root tag of the document.
   */
  public XMLDoc(XMLElement root) {
    // The name is read once here, so renaming the root later does not change getName.
    this.name = root.getName();
    this.root = root;
  }

  /**
   * Used to get the XML document name.
   * 
   * @return a String with the name of the XML document.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Used to get the XMLElement object that represents the root tag of this document.
   * 
   * @return the root tag.
   */
  public XMLElement getRoot() {
    return this.root;
  }

  /**
   * Used to get a XML representation of this document.
   * 
   * @return the bytes of this document in a XML format;
   */
  public byte[] toByteArray() {
    // Encoded with ISO-8859-1, the charset the declaration names.
    return toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Used to get a XML representation of this document.
   * 
   * @return an InputStream over this document in a XML format;
   */
  public InputStream toStream() {
    return new ByteArrayInputStream(toByteArray());
  }

  /**
   * Used to get a XML representation of this document.
   * 
   * @return a String object with this document in a XML format;
   */
  @Override
  public String toString() {
    // The declaration is a fixed string with no newline between it and the root tag.
    String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + root.toString(); //$NON-NLS-1$
    return ret;
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // Clones the root deeply; the copy's name is taken from the cloned root.
    return new XMLDoc((XMLElement) getRoot().clone());
  }

}
