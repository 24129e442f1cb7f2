package com.telnolia.commons.xml.model;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class representes a list of attributes.
 * 
 * 
 */
public final class XMLAttributeList implements Serializable, Cloneable {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Store the NG_VERSION
   */
  public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

  /**
   * Inner list.
   */
  private final Vector<XMLAttribute> list = new Vector<XMLAttribute>();

  /**
   * Creates an empty list.
   */
  public XMLAttributeList() {
    // Default constructor
  }

  /**
   * Used to create a list of attributes from a comma separated list in the form: &lt;name, value&gt;,
   * &lt;name, value&gt;. For ex.,<br>
   * 
   * <pre>
   * XMLAttributeList attrs = new XMLAttributeList(&quot;attr1, valor1, attr2, valor2&quot;);
   * </pre>
   * 
   * @param attrpairs
   *          a sequence of names and values, separated by a comma.
   */
  public XMLAttributeList(String attrpairs) {
    // Tokens are split on commas only and not trimmed, so "a,1, b,2" yields the names "a" and " b"
    // with a leading space. Empty tokens are skipped, and a trailing name without a value is
    // dropped.
    StringTokenizer tokenizer = new StringTokenizer(attrpairs, ",");
    while (tokenizer.hasMoreTokens()) {
      String name = tokenizer.nextToken();
      if (tokenizer.hasMoreTokens()) {
        String value = tokenizer.nextToken();
        add(new XMLAttribute(name, value));
      }
    }
  }

  /**
   * @param attr
   *          the attribute object to be added to this list.
   * @return the inner object added.
   */
  public XMLAttribute add(XMLAttribute attr) {
    // Removing by name first keeps names unique under exact comparison; an attribute that replaces
    // another is moved to the end of the list.
    remove(attr.getName());
    list.add(attr);
    return attr;
  }

  /**
   * Used to add an attribute to this list.
   * 
   * @param name
   *          the attribute name.
   * @param value
   *          the attribute value.
   * @return a new added attribute.
   */
  public XMLAttribute add(String name, String value) {
    remove(name);
    XMLAttribute attr = new XMLAttribute(name, value);
    list.add(attr);
    return attr;
  }

  /**
   * Used to add an attribute to this list.
   * 
   * @param name
   *          the attribute name.
   * @param type
   *          the attribute type.
   * @param value
   *          the attribute value.
   * @return a new added attribute.
   */
  public XMLAttribute add(String name, String type, String value) {
    remove(name);
    XMLAttribute attr = new XMLAttribute(name, type, value);
    list.add(attr);
    return attr;
  }

  /**
   * Used to get an Attributes enumeration, recovering every Attribute in this list.
   * 
   * @return an Enumeration object with the Attributes.
   */
  public Enumeration<?> attributes() {
    return list.elements();
  }

  /**
   * @param name
   *          the attribute name (compared ignoring case).
   * @return the attribute, or null if not found.
   */
  public XMLAttribute getAttribute(final String name) {
    // Unlike getType, getValue and remove, this lookup ignores case. A null name throws
    // NullPointerException.
    for (int i = 0; i < list.size(); i++) {
      XMLAttribute attr = list.elementAt(i);
      if (attr.getName().equalsIgnoreCase(name.toLowerCase(Locale.ENGLISH))) {
        return attr;
      }
    }
    return null;
  }

  /**
   * @param name
   *          the attribute name.
   * @return the attribute type.
   */
  public String getType(String name) {
    // Exact, case-sensitive match; null when no attribute has this name.
    for (int i = 0; i < list.size(); i++) {
      XMLAttribute attr = list.elementAt(i);
      if (attr.getName().equals(name)) {
        return attr.getType();
      }
    }
    return null;
  }

  /**
   * @param name
   *          the attribute name.
   * @return the attribute value.
   */
  public String getValue(String name) {
    for (int i = 0; i < list.size(); i++) {
      XMLAttribute attr = list.elementAt(i);
      if (attr.getName().equals(name)) {
        return attr.getValue();
      }
    }
    return null;
  }

  /**
   * used to check if this list is empty.
   * 
   * @return true if this list is empty.
   */
  public boolean isEmpty() {
    return list.isEmpty();
  }

  /**
   * Used to remove an attribute from the list.
   * 
   * @param name
   *          the attribute name.
   */
  public void remove(String name) {
    // Only the first match is removed, which is enough while the add methods keep names unique.
    for (int i = 0; i < list.size(); i++) {
      XMLAttribute attr = list.elementAt(i);
      if (attr.getName().equals(name)) {
        list.remove(i);
        break;
      }
    }
  }

  /**
   * Used to get a XML representation of this List of Attributes.
   * 
   * @return a String object with this List of Attributes in a XML format;
   */
  @Override
  public String toString() {
    // Each attribute is preceded by a space so the result can follow the tag name directly, e.g. `
    // a="1" b="2"`.
    StringBuffer sBuf = new StringBuffer();
    Enumeration<?> enumeration = list.elements();
    while (enumeration.hasMoreElements()) {
      sBuf.append(' ');
      sBuf.append(enumeration.nextElement().toString());
    }
    return sBuf.toString();
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    XMLAttributeList ret = new XMLAttributeList();
    for (Enumeration<?> enumeration = list.elements(); enumeration.hasMoreElements();) {
      // Each attribute is cloned before it is added, so the copy shares no XMLAttribute objects
      // with this list.
      ret.add((XMLAttribute) ((XMLAttribute) enumeration.nextElement()).clone());
    }
    return ret;
  }

  /**
   * Returns the number of components in this vector.
   * 
   * @return the number of components in this vector.
   */
  public int size() {
    return list.size();
  }

}
