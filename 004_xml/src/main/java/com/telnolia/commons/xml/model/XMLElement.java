package com.telnolia.commons.xml.model;

import com.telnolia.commons.xml.utils.XMLUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a XML tag in memory, keeping all its properties, values and childs (if exist).
 * 
 * 
 */
public class XMLElement implements Serializable, Cloneable {

  /**
   * Start marker of a CDATA section.
   */
  private static final String CDATA_BEGIN = "<![CDATA[";

  /**
   * Logger onject.
   */
  private static final Logger LOG = LoggerFactory.getLogger(XMLElement.class);

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Store the NG_VERSION
   */
  public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

  /**
   * Use this to define if a date contains date and time.
   */
  public static final int DATETIME = 1;

  /**
   * Use this to define if a date contains only date
   */
  public static final int DATE = 2;

  /**
   * Use this to define if a date contains only time.
   */
  public static final int TIME = 3;

  /**
   * Node name
   */
  private String name;

  /**
   * The node attributes
   */
  private XMLAttributeList attrs = new XMLAttributeList();

  /**
   * list of childs of this node
   */
  private final List<Object> childs = new ArrayList<Object>();

  /**
   * Internal use
   */
  private final List<Object> comments = new ArrayList<Object>();

  /**
   * The parent item
   */
  private XMLElement parent;

  /**
   * The previous sibling. Sibling links are not serialized; readObject rebuilds them from childs.
   */
  private transient XMLElement prevSibling;

  /**
   * The next sibling.
   */
  private transient XMLElement nextSibling;

  /**
   * formatter for Date.
   */
  private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

  /**
   * formatter for Date.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

  /**
   * formatter for Date.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

  /**
   * Used to create a new XML tag without a describing value and without attributes.
   * 
   * @param name
   *          the tag name.
   */
  public XMLElement(String name) {
    this.name = name;
  }

  /**
   * Used to create a new XML tag without a describing value.
   * 
   * @param name
   *          the tag name.
   * @param attrs
   *          a list of attributes.
   */
  public XMLElement(String name, XMLAttributeList attrs) {
    this.name = name;
    // The list is kept by reference, so later changes to it show in this tag.
    this.attrs = attrs;
  }

  /**
   * Used to create a new XML tag adding the value to it, without a nested child and without attributes.
   * 
   * @param name
   *          the tag name.
   * @param value
   *          the tag value.
   */
  public XMLElement(String name, String value) {
    this.name = name;
    // A value containing a CDATA marker is stored as given; any other value goes through
    // XMLUtil.toValidXML. A null value throws NullPointerException.
    if (value.contains(CDATA_BEGIN)) {
      childs.add(value);
    } else {
      childs.add(XMLUtil.toValidXML(value));
    }
  }

  /**
   * Used to create a new XML tag adding the value to it, without a nested child.
   * 
   * @param name
   *          the tag name.
   * @param attrs
   *          the tag attributes.
   * @param value
   *          the tag value.
   */
  public XMLElement(String name, XMLAttributeList attrs, String value) {
    this.name = name;
    this.attrs = attrs;
    if (value.contains(CDATA_BEGIN)) {
      childs.add(value);
    } else {
      childs.add(XMLUtil.toValidXML(value));
    }
  }

  /**
   * Used to create a new XML tag adding the value to it, without a nested child.
   * 
   * @param name
   *          the tag name.
   * @param attrs
   *          the tag attributes in the form: &lt;name1, value1&gt;, &lt;name2, value2&gt; ....
   * @param value
   *          the tag value.
   */
  public XMLElement(String name, String attrs, String value) {
    this.name = name;
    // Parsed by the comma rules of XMLAttributeList(String): name and value pairs, untrimmed
    // tokens, a trailing odd name dropped.
    this.attrs = new XMLAttributeList(attrs);
    if (value.contains(CDATA_BEGIN)) {
      childs.add(value);
    } else {
      childs.add(XMLUtil.toValidXML(value));
    }
  }

  /**
   * Used to add a child tag to this tag, specifying the child XMLElement object to be added.
   * 
   * @param elem
   *          the XML tag to be added
   */
  public void add(XMLElement elem) {
    // Parent and sibling links are set before the child is appended; setSiblings looks for the
    // last tag already in childs, so appending first would link the element to itself.
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag.
   * 
   * @param name
   *          the child tag name.
   */
  public void add(String name) {
    XMLElement elem = new XMLElement(name);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag, specifying the values and attributes for the child tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          the child tag attributes in a XMLAttributeList format.
   */
  public void add(String name, XMLAttributeList attrs) {
    XMLElement elem = new XMLElement(name, attrs);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag, specifying the values and attributes for the child tag.
   * 
   * @param name
   *          the child tag name.
   * @param value
   *          the child tag value.
   */
  public void add(String name, String value) {
    XMLElement elem = new XMLElement(name, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag, specifying the values and attributes for the child tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          the child tag attributes.
   * @param value
   *          the child tag value.
   */
  public void add(String name, XMLAttributeList attrs, String value) {
    XMLElement elem = new XMLElement(name, attrs, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag, specifying the values and attributes for the child tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          the attributes in the form: &lt;name1, value1&gt;, &lt;name2, value2&gt; . For ex.:
   * 
   *          <pre>
   * add(&quot;name&quot;, &quot;attribute1,value1, attribute2,value2&quot;, &quot;value&quot;)
   * </pre>
   * 
   * @param value
   *          the child tag value.
   */
  public void add(String name, String attrs, String value) {
    XMLElement elem = new XMLElement(name, attrs, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
  }

  /**
   * Used to add a child tag to this tag.
   * 
   * @param elem
   *          the child tag.
   * @return the child tag added.
   */
  public XMLElement addElement(XMLElement elem) {
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add a child tag to this tag.
   * 
   * @param name
   *          the child tag name.
   * @return the child tag added.
   */
  public XMLElement addElement(String name) {
    XMLElement elem = new XMLElement(name);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add a child tag to this tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          the child tage attributes in a XMLAttributeList format.
   * @return the child tag added.
   */
  public XMLElement addElement(String name, XMLAttributeList attrs) {
    XMLElement elem = new XMLElement(name, attrs);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add a child tag to this tag.
   * 
   * @param name
   *          the child tag name.
   * @param value
   *          the child tag value.
   * @return the child tag added.
   */
  public XMLElement addElement(String name, String value) {
    XMLElement elem = new XMLElement(name, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add a child tag to this tag, specifying the attributes and value for the new tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          the child tag attributes in a XMLAttributeList format.
   * @param value
   *          the child tag value.
   * @return the child tag added.
   */
  public XMLElement addElement(String name, XMLAttributeList attrs, String value) {
    XMLElement elem = new XMLElement(name, attrs, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add a child tag to this tag, specifying the attributes and value for the new tag.
   * 
   * @param name
   *          the child tag name.
   * @param attrs
   *          a String in the form: &lt;name1, value1&gt;, &lt;name2, value2&gt; ... . For example,
   * 
   *          <pre>
   * add(&quot;tag_name&quot;,&quot;attr1, value1, attr2, value2&quot;, &quot;value&quot;);
   * </pre>
   * 
   * @param value
   *          the child tag value.
   * @return the child tag added.
   */
  public XMLElement addElement(String name, String attrs, String value) {
    XMLElement elem = new XMLElement(name, attrs, value);
    elem.setParent(this);
    setSiblings(elem);
    childs.add(elem);
    return elem;
  }

  /**
   * Used to add the specified attribute (name + value) to this tag.
   * 
   * @param name
   *          the attribute name.
   * @param value
   *          the attribute value.
   * @return the attribute added.
   */
  public XMLAttribute addAttribute(String name, String value) {
    return attrs.add(name, value);
  }

  /**
   * Used to add the specified attribute (name + type + value) to this tag.
   * 
   * @param name
   *          the attribute name.
   * @param type
   *          the attribute type.
   * @param value
   *          the attribute value.
   * @return the new attribute;
   */
  public XMLAttribute addAttribute(String name, String type, String value) {
    return attrs.add(name, type, value);
  }

  /**
   * Used to add a value for this tag.
   * 
   * @param value
   *          the value.
   */
  public void addValue(String value) {
    // Stored as given without toValidXML, and appended after existing children, whereas the value
    // setters insert at index 0.
    childs.add(value);
  }

  /**
   * Used to get a tag by your name.
   * 
   * @param name
   *          the tag name.
   * @return a XMLElement object with the tag or a null object if the tag doesn't exists.
   */
  public XMLElement get(String name) {
    // Returns the first direct child tag with exactly this name; nested tags are not searched.
    for (int i = 0; i < childs.size(); i++) {
      Object obj = childs.get(i);
      if (obj instanceof XMLElement) {
        XMLElement elem = (XMLElement) obj;
        if (elem.getName().equals(name)) {
          return elem;
        }
      }
    }
    return null;
  }

  /**
   * Used to get the XMLAttributelist from this root tag.
   * 
   * @return an object of class XMLAttributeList with every attribute in this list.
   */
  public XMLAttributeList getAttributeList() {
    return attrs;
  }

  /**
   * @param name
   *          the attribute name.
   * @return the atribute by its name
   */
  public XMLAttribute getAttribute(String name) {
    return attrs.getAttribute(name);
  }

  /**
   * Used to get a Boolean representation of the value in this tag.
   * 
   * @return true if the value in this tag is a "true" string (ignoring the case) or false in all others situations.
   */
  public boolean getBoolean() {
    // Value accessors read only the first child; if it is a tag, the element counts as having no
    // value. Boolean.parseBoolean is true only for "true" in any case.
    if (childs.isEmpty() || (childs.get(0) instanceof String == false)) {
      return false;
    }
    String s = (String) childs.get(0);
    return Boolean.parseBoolean(s);
  }

  /**
   * Used to get the number of childs from this tag.
   * 
   * @return the number of childs.
   */
  public int getChildsCount() {
    return childs.size();
  }

  /**
   * Used to get an enumeration of all childs from this XML tag.
   * 
   * @return a enumeration object with every child in this XML tag.
   * @see #getElements()
   */
  public Enumeration<?> getChilds() {
    return Collections.enumeration(childs);
  }

  /**
   * Used to get the date value.
   * 
   * @return a Date representing a value in this tag or null object if the conversion fails.
   */
  public Date getDate() {
    // The formatters belong to this element and SimpleDateFormat is not thread-safe, so one
    // element must not be read or written from several threads at once.
    try {
      if (childs.isEmpty() || (childs.get(0) instanceof String == false)) {
        return null;
      }
      String s = (String) childs.get(0);
      // The length picks the pattern: 19 characters for "yyyy-MM-dd HH:mm:ss", 10 for
      // "yyyy-MM-dd", 8 for "HH:mm:ss". Any other length gives null without parsing.
      if (s.length() == 19) {
        return dateTimeFormat.parse(s);
      } else if (s.length() == 10) {
        return dateFormat.parse(s);
      } else if (s.length() == 8) {
        return timeFormat.parse(s);
      } else {
        return null;
      }
    } catch (ParseException e) {
      LOG.debug(e.getMessage());
      return null;
    }
  }

  /**
   * Gets the double value.
   * 
   * @return a Double representing a value in this tag or zero if the conversion fails.
   */
  public double getDouble() {
    try {
      if (childs.isEmpty() || (childs.get(0) instanceof String == false)) {
        return 0;
      }
      String s = (String) childs.get(0);
      // Any failure, including non-numeric text, yields 0 and is only logged at debug level.
      return Double.parseDouble(s);
    } catch (Exception e) {
      LOG.debug(e.getMessage());
      return 0;
    }
  }

  /**
   * Gets a child tag at the specified index from the list of child tags.
   * 
   * @param index
   *          the tag index.
   * @return the tag in the specified index, or null if there is none.
   */
  public XMLElement getElementAt(int index) {
    // The index counts tag children only; for childs ["x", A, "y", B], index 1 returns B. A
    // negative or too large index gives null.
    int count = 0;
    for (int i = 0; i < childs.size(); i++) {
      Object obj = childs.get(i);
      if (obj instanceof XMLElement) {
        if (count++ == index) {
          return (XMLElement) obj;
        }
      }
    }
    return null;
  }

  /**
   * Used to get the number of Childs that this XMLElement has.
   * 
   * @return the number of childs.
   */
  public int getElementCount() {
    int count = 0;
    Enumeration<?> enumeration = getElements();
    while (enumeration.hasMoreElements()) {
      if (enumeration.nextElement() instanceof XMLElement) {
        count++;
      }
    }
    return count;
  }

  /**
   * Used to get an enumeration of all childs from this XML tag that are only XML tags (and not values).
   * 
   * @return a enumeration object with every child in this XML tag. The objects are of class XMLElement.
   */
  public Enumeration<?> getElements() {
    // A snapshot copy, so later changes to childs do not affect the returned enumeration.
    Vector<Object> ret = new Vector<Object>();
    Enumeration<?> enumeration = getChilds();
    while (enumeration.hasMoreElements()) {
      Object obj = enumeration.nextElement();
      if (obj instanceof XMLElement) {
        ret.add(obj);
      }
    }
    return ret.elements();
  }

  /**
   * Used to get the integer value.
   * 
   * @return a integer representing a value in this tag or zero if there is no value.
   */
  public int getInteger() {
    if (childs.isEmpty() || (childs.get(0) instanceof String == false)) {
      return 0;
    }
    String s = (String) childs.get(0);
    // An empty value counts as zero.
    if (s.isEmpty()) {
      s = "0";
    }

    // Unlike getDouble, a non-numeric value here throws NumberFormatException.
    return Integer.parseInt(s);
  }

  /**
   * Used to get the XML tag name.
   * 
   * @return a String with the XML tag name.
   */
  public String getName() {
    return name;
  }

  /**
   * Used to get the parent XML tag.
   * 
   * @return a XMLElement object with the parent tag.
   */
  public XMLElement getParent() {
    return parent;
  }

  /**
   * Used to get the value as a strings.
   * 
   * @return a String with the XML tag valud.
   */
  public String getString() {
    // Concatenates every text child in order, skipping tags; ["a", T, "b"] gives "ab" before
    // toValidJava.
    StringBuilder sBuf = new StringBuilder();
    Object obj;
    for (int i = 0; i < childs.size(); i++) {
      obj = childs.get(i);
      if (obj instanceof String) {
        sBuf.append(obj);
      }
    }
    return XMLUtil.toValidJava(sBuf.toString());
  }

  /**
   * Used to check if this tag has any child (tag or value).
   * 
   * @return true if this tag has at least one child tag or value.
   */
  public boolean hasChildren() {
    return !childs.isEmpty();
  }

  /**
   * Used to check if this tag has a value.
   * 
   * @return true if the first child of this tag is a non-empty value.
   */
  public boolean hasValue() {
    if (childs.isEmpty() || (childs.get(0) instanceof String == false)) {
      return false;
    }
    String s = (String) childs.get(0);
    // Only the first child is checked; text after a leading tag is not seen.
    return s.length() > 0;
  }

  /**
   * Insert an element after a specified Element.
   * 
   * @param insertElement
   *          the insertElement element.
   * @param afterElement
   *          the afterElement element.
   */
  public void insertElementAfter(XMLElement insertElement, XMLElement afterElement) {
    int pos;
    // indexOf uses equals, which XMLElement does not override, so afterElement is matched by
    // identity. Nothing is inserted if it is not a child.
    pos = childs.indexOf(afterElement);
    if (pos > -1) {
      insertElement.setParent(this);
      insertElement.prevSibling = afterElement;
      insertElement.nextSibling = afterElement.nextSibling;
      if (afterElement.nextSibling != null) {
        afterElement.nextSibling.prevSibling = insertElement;
      }
      afterElement.nextSibling = insertElement;
      childs.add(pos + 1, insertElement);
    }
  }

  /**
   * Used to check if this tag is empty (has no childs or values).
   * 
   * @return true if this tag is empty.
   */
  public boolean isEmpty() {
    return childs.isEmpty();
  }

  /**
   * Used to remove the child tag by its name.
   * 
   * <p>
   * Ex.: If you have:
   * </p>
   * 
   * <pre>
   * &lt;?xml version=&quot;1.0&quot; encoding=&quot;ISO-8859-1&quot;?&gt;
   *     &lt;root&gt;
   *       &lt;&lt;b&gt;a&lt;/b&gt;&gt;&lt;/a/&gt;
   * </pre>
   * 
   * <p>
   * Use <code>remove("a")</code> to remove tag &lt;a/&gt;.
   * </p>
   * 
   * @param name
   *          of the tag you want to remove.
   * @return if the tag exists and has been removed. false if the tag doesn't exist.
   */
  public boolean remove(String name) {
    for (int i = 0; i < childs.size(); i++) {
      if (childs.get(i) instanceof XMLElement) {
        XMLElement elem = (XMLElement) childs.get(i);
        if (elem.getName().equals(name)) {
          // The neighbours are linked to each other so sibling navigation skips the removed tag.
          // Only the first tag with this name is removed.
          if (elem.prevSibling != null) {
            elem.prevSibling.nextSibling = elem.nextSibling;
          }
          if (elem.nextSibling != null) {
            elem.nextSibling.prevSibling = elem.prevSibling;
          }

          childs.remove(i);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Remove a specified child from this tage.
   * 
   * @param element
   *          the tag tobe removed.
   * @return true if the tag has been removed.
   */
  public boolean remove(XMLElement element) {
    int idx = childs.indexOf(element);
    if (idx != -1) {
      if (element.prevSibling != null) {
        element.prevSibling.nextSibling = element.nextSibling;
      }
      if (element.nextSibling != null) {
        element.nextSibling.prevSibling = element.prevSibling;
      }
    }
    return childs.remove(element);
  }

  /**
   * Used to remove all child tags and values from this tag.
   */
  public void removeAll() {
    childs.clear();
  }

  /**
   * Used to remove all Childs that this XMLElement has.
   */
  public void removeAllElements() {
    // Walking backwards keeps the indexes still to be visited valid after each removal.
    for (int i = childs.size() - 1; i > -1; i--) {
      if (childs.get(i) instanceof XMLElement) {
        childs.remove(i);
      }
    }
  }

  /**
   * Remove all the values
   */
  public void removeAllValues() {
    for (int i = childs.size() - 1; i > -1; i--) {
      if (childs.get(i) instanceof String) {
        childs.remove(i);
      }
    }
  }

  /**
   * Used to remove a specified attribute from this tag.
   * 
   * @param name
   *          the name of the attribute to be removed.
   */
  public void removeAttribute(String name) {
    attrs.remove(name);
  }

  /**
   * Sets a boolean value to this XMLElement.
   * 
   * @param value
   *          the boolean value
   */
  public void setBoolean(boolean value) {
    removeAllValues();
    // Values go to index 0 so the first-child accessors such as getBoolean read them back.
    childs.add(0, String.valueOf(value));
  }

  /**
   * Sets a date value to this XMLElement.
   * 
   * @param value
   *          the Date to be set to the value.
   */
  public void setDate(Date value) {
    removeAllValues();
    if (value == null) {
      // A null date leaves an empty text appended at the end of childs, not at index 0.
      childs.add("");
    } else {
      childs.add(0, dateTimeFormat.format(value));
    }
  }

  /**
   * Sets a date value to this XMLElement.
   * 
   * @param value
   *          the Date to be set to the value.
   * @param format
   *          indicate if the date contains date or time.
   */
  public void setDate(Date value, int format) {
    if (value == null) {
      removeAllValues();
      childs.add(0, "");
    } else if (format == DATE) {
      removeAllValues();
      childs.add(0, dateFormat.format(value));
    } else if (format == TIME) {
      removeAllValues();
      childs.add(0, timeFormat.format(value));
    } else {
      // DATETIME and any unknown format fall back to the full date-time pattern.
      setDate(value);
    }
  }

  /**
   * Sets a double value to this XMLElement.
   * 
   * @param value
   *          the double value.
   */
  public void setDouble(double value) {
    removeAllValues();
    childs.add(0, String.valueOf(value));
  }

  /**
   * Set a new child at a specified index.
   * 
   * @param element
   *          the element.
   * @param index
   *          the index.
   */
  public void setElementAt(XMLElement element, int index) {

    XMLElement current = null;
    XMLElement next = null;
    XMLElement prev = null;

    // The index counts all children, text values included, unlike getElementAt. An index equal to
    // the size appends.
    if (index < 0) {
      throw new ArrayIndexOutOfBoundsException("Child not available: " + index + " < 0"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (index > childs.size()) {
      throw new ArrayIndexOutOfBoundsException("Child not available: " + index + " > " + childs.size()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (index == childs.size()) {
      addElement(element);
    } else {
      // The child being replaced must be a tag, since its sibling links are copied to the new
      // element.
      current = (XMLElement) childs.get(index);
      prev = current.prevSibling;
      next = current.nextSibling;
      element.setParent(this);
      element.prevSibling = prev;
      element.nextSibling = next;

      if (prev != null) {
        prev.nextSibling = element;
      }
      if (next != null) {
        next.prevSibling = element;
      }
      childs.set(index, element);
    }
  }

  /**
   * Sets a integer value to this XMLElement.
   * 
   * @param value
   *          the integer value.
   */
  public void setInteger(int value) {
    removeAllValues();
    childs.add(0, String.valueOf(value));
  }

  /**
   * Used to set a name to the tag.
   * 
   * @param name
   *          the new XML tag name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set parent for this element.
   * 
   * @param parent
   *          the new parent to set.
   */
  protected void setParent(XMLElement parent) {
    this.parent = parent;
  }

  /**
   * Used to set a String as a value for this tag.
   * 
   * @param val
   *          the value to be set.
   */
  public void setString(String val) {
    removeAllValues();
    if (val == null) {
      val = "";
    }
    if (val.contains(CDATA_BEGIN)) {
      childs.add(0, val);
    } else {
      childs.add(0, XMLUtil.toValidXML(val));
    }
  }

  /**
   * Set the value to a specified index.
   * 
   * @param value
   *          the value.
   * @param index
   *          the index.
   */
  public void setValueAt(String value, int index) {
    // An index at or past the end is ignored; the child at the index is replaced whatever its
    // kind. A null value throws NullPointerException.
    if (index < childs.size()) {
      if (value.contains(CDATA_BEGIN)) {
        childs.set(index, value);
      } else {
        childs.set(index, XMLUtil.toValidXML(value));
      }
    }
  }

  /**
   * Used to get a XML representation of this XML tag.
   * 
   * @return a String object with this tag in a XML format.
   */
  @Override
  public String toString() {

    Object element;

    StringBuffer sBuf = new StringBuffer("<"); //$NON-NLS-1$
    sBuf.append(name);
    // The attribute text starts with a space for each attribute and is empty when there are none,
    // so nothing else separates name and '>'.
    sBuf.append(this.getAttributeList());
    if (this.isEmpty()) {
      // Comments of an empty tag are written after "/>", outside the tag; otherwise they follow
      // the opening '>'.
      sBuf.append("/>"); //$NON-NLS-1$
      appendComments(sBuf);
    } else {
      sBuf.append('>');
      appendComments(sBuf);
      Enumeration<?> enumeration = this.getChilds();
      while (enumeration.hasMoreElements()) {
        element = enumeration.nextElement();

        // Text children were converted when stored, so they are written as they are.
        sBuf.append(element.toString());
      }
      sBuf.append("</"); //$NON-NLS-1$
      sBuf.append(name);
      sBuf.append('>');
    }

    return sBuf.toString();
  }

  /**
   * Append the equivalent comment in a XML format.
   * 
   * @param sBuf
   *          the StringBuffer in which to add the comment.
   */
  private void appendComments(StringBuffer sBuf) {
    Object obj;
    for (int i = 0; i < comments.size(); i++) {
      obj = comments.get(i);
      sBuf.append("<!--"); //$NON-NLS-1$
      sBuf.append(obj);
      sBuf.append("-->"); //$NON-NLS-1$
    }
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    Object obj;
    // Deep copy: attributes and child tags are cloned, comments and text children are copied,
    // the text through addValue so it is not converted again, and child tags are re-added with add
    // so parent and sibling links are rebuilt for the copy.
    XMLElement ret = new XMLElement(name, (XMLAttributeList) attrs.clone());
    ret.comments.addAll(comments);
    for (Enumeration<?> enumeration = this.getChilds(); enumeration.hasMoreElements();) {
      obj = enumeration.nextElement();
      if (obj instanceof String) {
        ret.addValue((String) obj);
      } else if (obj instanceof XMLElement) {
        ret.add(((XMLElement) obj).cloneElement());
      }
    }
    return ret;
  }

  /**
   * Returns a deep copy of this element, typed as XMLElement.
   * 
   * @return a prototyped XMLElement
   */
  public XMLElement cloneElement() {
    return (XMLElement) this.clone();
  }

  /**
   * Used to get the first child.
   * 
   * @return the first child.
   */
  public XMLElement getFirstChild() {
    return getElementAt(0);
  }

  /**
   * Gets the next sibling.
   * 
   * @return the next sibling.
   */
  public XMLElement getNextSibling() {
    return nextSibling;
  }

  /**
   * Gets the previous sibling
   * 
   * @return the previous sibling.
   */
  public XMLElement getPreviousSibling() {
    return prevSibling;
  }

  /**
   * Links the given element with the last child tag of this element.
   * 
   * @param elem
   *          the new sibling.
   */
  private void setSiblings(XMLElement elem) {
    XMLElement prev = null;
    // Scans from the end for the last tag child, skipping text. With no tag child the previous
    // sibling is null, or left unchanged when childs is empty.
    for (int i = childs.size() - 1; (i > -1) && (prev == null); i--) {
      Object obj = childs.get(i);
      if (obj instanceof XMLElement) {
        prev = (XMLElement) obj;
        prev.nextSibling = elem;
      }
      elem.prevSibling = prev;
    }
  }

  /**
   * Links the child tags to each other again after deserialization.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    XMLElement prev = null;
    for (Enumeration<?> elems = getElements(); elems.hasMoreElements();) {
      XMLElement elem = (XMLElement) elems.nextElement();
      elem.prevSibling = prev;
      if (prev != null) {
        prev.nextSibling = elem;
      }
      prev = elem;
    }
  }

  /**
   * Used to get internal childs from a XML tree.
   * 
   * @param nodeName
   *          the internal child.
   * @return the nodes.
   */
  public Vector<?> getInternalNodes(String nodeName) {
    return getInternalNodes(nodeName, /* returnOnFirst = */false);
  }

  /**
   * Used to get internal childs from a XML tree.
   * 
   * @param nodeName
   *          the internal child.
   * @param returnOnFirst
   *          stop after the first matching node of the last path step.
   * @return the nodes.
   */
  private Vector<?> getInternalNodes(String nodeName, boolean returnOnFirst) {
    String testString = nodeName;
    int index;
    Vector<Object> vec = new Vector<Object>();
    XMLElement elem;
    Enumeration<?> elems;

    // Only the first path step is split off; "a/b/c" matches children named "a" and resolves "b/c"
    // inside each.
    index = nodeName.indexOf('/');
    if (index != -1) {
      testString = nodeName.substring(0, index);
    }
    // "." stays on this element; ".." moves to the parent, and with no parent it is matched as an
    // ordinary tag name. As the last step, each gives that element itself.
    if (".".equals(testString)) { //$NON-NLS-1$
      return index == -1 ? new Vector<Object>(Collections.singletonList(this)) : this.getInternalNodes(nodeName.substring(index + 1));
    }
    if (testString.equals("..") && (parent != null)) { //$NON-NLS-1$
      return index == -1 ? new Vector<Object>(Collections.singletonList(parent)) : this.getParent().getInternalNodes(nodeName.substring(index + 1));
    }

    for (elems = this.getElements(); elems.hasMoreElements();) {
      elem = (XMLElement) elems.nextElement();
      if (elem.getName().equals(testString)) {
        if (index != -1) {
          // Deeper steps use the public overload, so every match below is collected; returnOnFirst
          // only shortens a single-step search.
          vec.addAll(elem.getInternalNodes(nodeName.substring(index + 1)));
        } else {
          vec.addElement(elem);
          if (returnOnFirst) {
            break;
          }
        }
      }
    }

    return vec;
  }

  /**
   * Used to get a internal child from a XML tree.
   * 
   * @param nodeName
   *          the internal child.
   * @return the node.
   */
  public XMLElement getInternalNode(String nodeName) {
    Vector<?> vec = getInternalNodes(nodeName, /* returnOnFirst = */true);
    // Null when no tag matches the path.
    return (vec.isEmpty() ? null : (XMLElement) vec.firstElement());
  }

  /**
   * Get the value of a given attribute
   * 
   * @param name
   *          the attribute name.
   * @param defaultValue
   *          the value to be attributed if none..
   * @return the value of the attribute
   */
  public String getAttributeValue(String name, String defaultValue) {
    XMLAttribute attr = this.getAttribute(name);
    // getAttribute matches the name ignoring case.
    return (attr == null ? defaultValue : attr.getValue());
  }

  /**
   * Get the value of a given attribute
   * 
   * @param name
   *          the attribute name.
   * @return the value of the attribute
   */
  public String getAttributeValue(String name) {
    return getAttributeValue(name, ""); //$NON-NLS-1$
  }

  /**
   * Used to add a comment to the XML.
   * 
   * @param comment
   *          the comment.
   */
  public void addComment(String comment) {
    comments.add(comment);
  }

  /**
   * Get the comments. Used internally.
   * @return the comments.
   */
  public List<?> getComments() {
    // The live list is returned, so changes to it change what toString writes.
    return comments;
  }

  /**
   * Sets the text.
   * 
   * @param val
   *          the new value.
   */
  public void setText(String val) {
    removeAllValues();
    if (val == null) {
      val = ""; //$NON-NLS-1$
    }
    // Wrapped in a CDATA section and not passed through toValidXML; a "]]>" in the text is split
    // across two sections.
    childs.add(0, CDATA_BEGIN + val.replace("]]>", "]]]]><![CDATA[>") + "]]>"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Get the value from the node in the text format.
   * @return the value from the node in the text format.
   */
  public String getText() {
    String value = getString();
    if (value.startsWith(CDATA_BEGIN)) {
      // 9 and 3 are the lengths of "<![CDATA[" and "]]>"; "<![CDATA[x]]>" gives "x".
      value = value.substring(9, value.length() - 3).replace("]]]]><![CDATA[>", "]]>");
    }
    return value;
  }

}
