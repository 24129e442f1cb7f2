package com.telnolia.commons.xml.parser;

import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * The class <code>XMLParserHash</code> is a tool utility to process some
 * important information contained in a XML message
 * 
 */
public class XMLParserHash {
	private final transient Hashtable<String, String> content;

	private final transient XMLDoc xmlDoc;

	public XMLParserHash(final byte[] message) throws Exception {
		content = new Hashtable<String, String>();

		// Parsed with XMLParser's defaults, so namespace-prefixes is off and CDATA markers are
		// kept in values.
		this.xmlDoc = XMLParser.parse(message); // Parsing the message
	}

	/**
	 * Read the XML elements starting from the document root
	 * 
	 */
	public void readMessage() throws Exception {
		readMessage(this.xmlDoc.getRoot());
	}

	/**
	 * Read the XML elements
	 * 
	 * @param the XMLElement to be processed
	 */
	public void readMessage(final XMLElement elem) throws Exception {
		String tagName = "";
		final Enumeration<?> elems = elem.getElements();
		while (elems.hasMoreElements()) {
			final XMLElement child = (XMLElement) elems.nextElement();
			tagName = child.getName();
			// Only root children that have child elements are walked. Keys start at that child's
			// name, so the root's own name never appears in a key.
			if (child.getElementCount() > 0)
				readChilds(tagName, child);
		}
	}

	/**
	 * Return all the elements processed and collected during the reading
	 * 
	 * @return the content of all the elements processed
	 */
	public Hashtable<String, String> getContent() {
		return content;
	}

	/**
	 * Read the XML complex elements
	 * 
	 * @param the complete name of the XMLElement
	 * @param the XMLElement to be processed
	 */
	private void readChilds(final String tagName, final XMLElement elem) {
		final Enumeration<?> elems = elem.getElements();
		while (elems.hasMoreElements()) {
			final XMLElement child = (XMLElement) elems.nextElement();
			// Example: for <a><b><c>1</c></b></a>, the key is "b.c" with value "1". A repeated
			// path overwrites the earlier value.
			final String strKey = tagName + "." + child.getName();
			// A single space stands in when getString is null, because Hashtable rejects null
			// values.
			String tagValue = " ";

			if (child.getString() != null)
				tagValue = child.getString();

			content.put(strKey, tagValue);

			if (child.getChildsCount() > 0) {
				readChilds(strKey, child);
			}
		}
	}
}
