package com.telnolia.commons.xml.model;

import com.telnolia.commons.xml.utils.XMLUtil;

import java.io.Serializable;

/**
 * Classe que representa um atributo de um nó do XML.
 * 
 * 
 */
public class XMLAttribute implements Serializable, Cloneable {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Store the NG_VERSION
   */
  public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

  /**
   * This Attribute name
   */
  private String name = "";

  /**
   * This Attribute type
   */
  private String type = "";

  /**
   * This Attribute value
   */
  private String value = "";

  /**
   * @param name
   *          the attribute name.
   * @param value
   *          the attribute value.
   */
  public XMLAttribute(String name, String value) {
    // Attributes built without a type default to CDATA. The value is kept in the form returned by
    // XMLUtil.toValidXML, so toString can write it without further conversion.
    this.name = name;
    this.type = "CDATA";
    this.value = XMLUtil.toValidXML(value);
  }

  /**
   * @param name
   *          the attribute name.
   * @param type
   *          the attribute type.
   * @param value
   *          the attribute value.
   */
  public XMLAttribute(String name, String type, String value) {
    this.name = name;
    this.type = type;
    this.value = XMLUtil.toValidXML(value);
  }

  /**
   * Used to get the attribute's name.
   * 
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Used to get the attribute's type.
   * 
   * @return the type.
   */
  public String getType() {
    return type;
  }

  /**
   * Used to get the attribute's value.
   * 
   * @return the value.
   */
  public String getValue() {
    // Converts the stored form with XMLUtil.toValidJava, so getValue and toString return different
    // forms of the same value.
    return XMLUtil.toValidJava(value);
  }

  /**
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param type
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @param value
   */
  public void setValue(String value) {
    // Same conversion as the constructors, so every stored value has passed through
    // XMLUtil.toValidXML.
    this.value = XMLUtil.toValidXML(value);
  }

  /**
   * Used to get a XML representation of this Attribute.
   * 
   * @return a String object with this Attribute in a XML format;
   */
  @Override
  public String toString() {
    // Writes name="value" with the stored value and no leading space; XMLAttributeList adds the
    // separating space.
    StringBuffer sBuf = new StringBuffer(this.name);
    sBuf.append("=\"");
    sBuf.append(this.value);
    sBuf.append('\"');
    return sBuf.toString();
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    return new XMLAttribute(name, type, getValue());
  }

}
