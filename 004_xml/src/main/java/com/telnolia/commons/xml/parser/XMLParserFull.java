package com.telnolia.commons.xml.parser;

import com.telnolia.commons.utils.string.StringUtils;
import com.telnolia.commons.xml.model.XMLAttribute;
import com.telnolia.commons.xml.model.XMLAttributeList;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 
 * Parser of XML documents, based on the <code>Sax</code>. The object
 * <code>XMLParserFull</code> provides several methods to be use in processing XML
 * documents.
 * 
 */
public class XMLParserFull extends DefaultHandler implements LexicalHandler {

    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

    private transient XMLElement current;

    private transient XMLElement auxComment;

    private final transient StringBuilder sbuilder = new StringBuilder();

    private boolean inCDATA;

    private boolean inEntity;

    /**
     * Parses a file specified in the input
     * 
     * @param   file    file to be parsed
     * @return  XMLDoc  object containing the parsed file
     */
    public static XMLDoc parse(final File file) throws Exception {
    	FileInputStream stream = null;
    	try {
    		stream = new FileInputStream(file);
    		return parse(stream);
    	} finally {
    		if (stream != null) {
    			stream.close();
    		}
    	}
    }
    
    public static XMLDoc parse(final InputStream fis) throws Exception {
    	ByteArrayOutputStream baos = null;
    	try {
    		baos = new ByteArrayOutputStream();
    		int len = 0;
    		byte[] buf = new byte[32768];
    		while ((len = fis.read(buf)) != -1) {
    			baos.write(buf, 0, len);
    		}
    		// The whole stream is buffered in memory before parsing, with namespace-prefixes off.
    		// The caller's stream is left open.
    		return parse(baos.toByteArray());
    	} finally {
    		baos.close();
    	}
    }

    /**
     * Parses a string specified in the input
     * 
     * @params   message    xml to be parsed
     */
    public static XMLDoc parse(final String message) throws Exception {
        final InputSource input = new InputSource(new StringReader(message.trim()));
        return parse(input, false); // Parses the message, with namespacedisabled
    }

    /**
     * Method parses a array byte specified in the input
     * 
     * @params    byte[] message   string to be parsed
     */
    public static XMLDoc parse(final byte[] message) throws Exception {
        return parse(message, false); // Parses the message, with namespace disabled
    }

    /**
     * Method parses a array byte specified in the input
     * 
     * @params    byte[] message   string to be parsed
     */
    public static XMLDoc parse(final byte[] message, final boolean namespaces) throws Exception {
        final InputSource input = new InputSource(new ByteArrayInputStream(message));
        return parse(input, namespaces);
    }

    /**
     * Method parse the input xml
     * 
     * @params    message             Object InputSource to be parsed
     * @params    namespaces          Boolean used to get XML namespace. If true,
     *            the parser will be namespace aware and processes prefixed
     *            element or attribute names.
     */
    public static XMLDoc parse(final InputSource message, final boolean namespaces) throws Exception {
        // There is no ignoreCDATA option here, so CDATA sections are always stored with their
        // markers.
        final XMLParserFull parser = new XMLParserFull(); // Cria o parser callback do SAX

        final XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser"); 
        // cria o parser da Apache

        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setFeature("http://xml.org/sax/features/validation", false);
        // não resolve entidades externas
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        if (namespaces) {
            reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        }

        reader.setErrorHandler(parser); // seta o manipulador de eventos de erros

        reader.setContentHandler(parser); // set the document handler - parser

        reader.setProperty("http://xml.org/sax/properties/lexical-handler", parser); // associa o Parser ao XMLParser

        parser.current = new XMLElement(""); // Setando o elemento corrente

        reader.parse(message); // Parsing a mensagem

        final Enumeration<?> elem = parser.current.getElements();
        final XMLElement root = (XMLElement) elem.nextElement();

        return new XMLDoc(root);
    }


    /**
     * Method invoked when a text node is parsed
     * 
     * @param    chr        char[] to be parsed
     * @param    initial    initial position of the char
     * @param    length     length of the chr
     */
    public void characters(final char[] chr, final int initial, final int length) throws SAXException {
    	String text = new String(chr, initial, length);
    	//CDATA preservation
    	if (!inCDATA && (inEntity || text.equals("&") || text.equals("<") || text.equals(">")
    			|| text.equals("\"") || text.equals("'"))) {
    		sbuilder.append(StringUtils.escapeXml(text));
    	} else {
    		sbuilder.append(text);
    	}
    }

    /**
     * Method invoked when an end element is parsed
     * 
     * @params    nameSpaceURI name space where the event is occurs
     * @params    localName of the XMLAttribute
     * @params    qName receive te complete tag
     */
    public void endElement(final String nameSpaceURI, final String localName, final String qName)
			throws SAXException {
		 if (sbuilder.length() > 0) {
			 String text = sbuilder.toString();
			 StringBuilder newText = new StringBuilder(text.length());
			 int lastIdx = 0;
			 // unescapes CDATA sections that arrived escaped in the text
			 for (int idxOfWrongCData = text
					 .indexOf("&lt;![CDATA["); idxOfWrongCData > -1; idxOfWrongCData = text
							 .indexOf("&lt;![CDATA[", lastIdx)) {
				 int idxOfEnd = text.indexOf("]]&gt;", idxOfWrongCData);
				 if (idxOfEnd == -1) {
					 // an opener without its closer stays as it is
					 break;
				 }
				 idxOfEnd += "]]&gt;".length();
				 newText.append(text.substring(lastIdx, idxOfWrongCData));
				 newText.append(StringUtils.unescapeXml(text.substring(idxOfWrongCData, idxOfEnd)));
				 // The next search begins after the section just handled, so sections are
				 // processed left to right without overlap.
				 lastIdx = idxOfEnd;
			 }
			 newText.append(text.substring(lastIdx));
			 text = newText.toString();
			 current.addValue(text);
			 sbuilder.delete(0, sbuilder.length());
		 }
		 // A comment that follows a closing tag is attached to the element just closed.
		 auxComment = current;
		 // So it will point, makes it point to the parent.
		 current = current.getParent();
	 }

    /**
     * Method invoked when a new element is parsed
     * 
     * @params    nameSpaceURI name space where the event occurs
     * @params    localName of the XMLAttribute
     * @params    qName receive te complete tag
     * @params    attributes XMLAttributeList retrieved from parsing event
     */
    public void startElement(final String nameSpaceURI, final String localName, final String qName,
    		final Attributes attributes) throws SAXException {
    	// Text pending before a child's start tag belongs to the parent and is flushed before
    	// descending.
    	if (sbuilder.length() > 0) {
    		current.addValue(sbuilder.toString());
    		sbuilder.delete(0, sbuilder.length());
    	}

    	XMLAttributeList attrList;
    	// Adicionando os XMLAttributes
    	attrList = new XMLAttributeList();
    	for (int i = 0; i < attributes.getLength(); i++) {
    		attrList.add(new XMLAttribute(attributes.getQName(i), attributes
    				.getType(i), attributes.getValue(i)));
    	}

    	// Elements and attributes keep their qualified names, prefixes included.
    	final XMLElement elem = new XMLElement(qName, attrList);

    	current.add(elem);
    	// A comment right after this start tag goes to this element. Comments before the root
    	// element are dropped.
    	auxComment = elem;
    	current = elem;
    }

    /**
     * Method invoked for SAX errors
     * 
     * @params    exception represents a SAX error or warning.
     */
    public void error(final SAXParseException exception) throws SAXException {
        // Errors, fatal errors and warnings all end the parse with a SAXException that carries
        // line and column.
        throw new SAXException("Error: [" + exception.getLineNumber() + "," + exception.getColumnNumber()
				+ "] " + exception.getMessage() + "\n");
    }

    /**
     * Method invoked for fatal error messages
     * 
     * @param     exception        represents a SAX fatal error or warning.
     */
    public void fatalError(final SAXParseException exception) throws SAXException {
        throw new SAXException("FatalError: [" + exception.getLineNumber() + "," + exception.getColumnNumber()
                + "] " + exception.getMessage() + "\n");
    }

    /**
     * Method invoked for warning messages
     * 
     * @param     exception        represents a SAX fatal error or warning.
     */
    public void warning(final SAXParseException exception) throws SAXException {
        throw new SAXException("Warning: [" + exception.getLineNumber() + "," + exception.getColumnNumber()
                + "] " + exception.getMessage() + "\n");
    }

    /**
     * Method invoked when a comment is parsed
     * 
     * @param     chr         char to be parsed
     * @param     initial     initial position of char
     * @param     length      length of char
     */
    public void comment(final char[] chr, final int initial, final int length) throws SAXException {
        if (auxComment != null) {
        	auxComment.addComment(new String(chr, initial, length));
        }
    }

    /**
     * Method invoked when a CDATA is starting a CDATA node
     * 
     */
    public void startCDATA() throws SAXException {
        inCDATA = true;
        // The stored value keeps the literal CDATA markers. While inCDATA is set, characters()
        // does no escaping.
        sbuilder.append("<![CDATA[");
    }

    /**
     * Method invoked when is ending a CDATA node
     * 
     */
    public void endCDATA() throws SAXException {
        inCDATA = false;
        sbuilder.append("]]>");
    }

    /**
     * Method invoked when is starting a entity node
     * 
     * @param        name        - entity name
     */
    public void startEntity(final String name) throws SAXException {
        // The flag only changes how characters() escapes text. It is on between startEntity and
        // endEntity.
        inEntity = true;
    }

    /**
     * Method invoked when is ending a entity node
     * 
     * @param        name        - entity name
     */
    public void endEntity(final String name) throws SAXException {
        inEntity = false;
    }

    /**
     * Method invoked when is ending a DTD node
     * 
     */
    public void endDTD() throws SAXException {}

    /**
     * Method invoked when is starting a DTD node
     * 
     * @param        name        - DTD name
     * @param        publicId     - DTD public Id
     * @param        systemId     - DTD system Id
     */
    public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {}
}
