package com.telnolia.commons.xml.parser;

import com.telnolia.commons.utils.string.NGStringUtil;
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

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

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
 * <code>XMLParser</code> provides several methods to be use in processing XML
 * documents.
 * 
 */
public class XMLParser extends DefaultHandler implements LexicalHandler {

    public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0003$";

    private transient XMLElement current;

    private transient XMLElement auxComment;

    private final transient StringBuilder sbuilder = new StringBuilder();

    private boolean inCDATA;

    private boolean inEntity;
    
    private boolean ignoreCDATA;

    /**
     * Default construtor
     */
    public XMLParser() {
        super();
    }
    
    /**
     * With ignoreCDATA true, CDATA sections lose their markers and their text is stored like
     * ordinary text.
     */
    public XMLParser(final boolean ignoreCDATA) {
        super();
        this.ignoreCDATA = ignoreCDATA;
    }    
    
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
    	return parse(fis, false);
    }
    
    public static XMLDoc parse(final InputStream fis, boolean ignoreCDATA) throws Exception {
    	ByteArrayOutputStream baos = null;
    	try {
    		baos = new ByteArrayOutputStream();
    		int len = 0;
    		// The whole stream is buffered in memory in 32 KB reads before parsing. The stream is
    		// not closed here; parse(File) closes its own stream.
    		byte[] buf = new byte[32768];
    		while ((len = fis.read(buf)) != -1) {
    			baos.write(buf, 0, len);
    		}
    		return parse(baos.toByteArray(), ignoreCDATA);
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
        // Leading whitespace before an XML declaration is a fatal error, so the string is trimmed
        // first.
        final InputSource input = new InputSource(new StringReader(message.trim()));
        return parse(input, false); // Parses the message, with namespacedisabled
    }

    /**
     * Method parses a array byte specified in the input
     * 
     * @params    byte[] message   string to be parsed
     */
    public static XMLDoc parse(final byte[] message) throws Exception {
    	return parse(message, false);
    }

    /**
     * Method parses a array byte specified in the input
     * 
     * @params    byte[] message   string to be parsed
     */
    public static XMLDoc parse(final byte[] message, boolean ignoreCDATA) throws Exception {
        final InputSource input = new InputSource(new ByteArrayInputStream(message));
        return parse(input, false, ignoreCDATA); // Parses the message, with namespace disabled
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
    	return parse(message, namespaces, false);
    }
    
    /**
     * Method parse the input xml
     * 
     * @params    message             Object InputSource to be parsed
     * @params    namespaces          Boolean used to get XML namespace. If true,
     *            the parser will be namespace aware and processes prefixed
     *            element or attribute names.
     */
    public static XMLDoc parse(final InputSource message, final boolean namespaces, boolean ignoreCDATA) throws Exception {
    	// Each call builds its own handler, because the handler holds the tree-building state
    	// (current, sbuilder and the flags). Separate calls therefore share nothing but the static
    	// methods.
    	XMLParser parser = new XMLParser(ignoreCDATA); // Cria o parser callback do SAX

        // Xerces is named explicitly so the Xerces feature and the lexical-handler property set
        // below apply. createXMLReader throws SAXException if that class cannot be loaded.
        XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser"); 
        // cria o parser da Apache

        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // With external DTD loading and validation off, a DOCTYPE is read but its external DTD is
        // not fetched.
        reader.setFeature("http://xml.org/sax/features/validation", false);
        // não resolve entidades externas
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        if (namespaces) {
        	// With namespace-prefixes on, xmlns declarations are also reported as attributes and
        	// end up in each element's XMLAttributeList.
        	reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        }

        reader.setErrorHandler(parser); // seta o manipulador de eventos de erros

        reader.setContentHandler(parser); // set the document handler - parser

        // Registering as lexical handler is what delivers comment, startCDATA/endCDATA and
        // startEntity/endEntity. Without it comments and CDATA markers never reach this class.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", parser); // associa o Parser ao XMLParser

        // The parser starts on an unnamed placeholder element so startElement can always call
        // current.add. The document root becomes the placeholder's first child and is read back
        // once parsing ends.
        parser.current = new XMLElement(""); // Setando o elemento corrente

        reader.parse(message); // Parsing a mensagem

        // The root is the placeholder's first child. A document without a root element is a fatal
        // error, and fatalError throws, so the parse never gets this far in that case.
        final Enumeration<?> elem = parser.current.getElements();
        final XMLElement root = (XMLElement) elem.nextElement();

        return new XMLDoc(root);
    }

    public static XMLDoc staxParse(final String msg) throws Exception {
        String message = msg;
        
        /* Normaliza o nome do encoding e adiciona a declaração XML quando ausente */
        message = NGStringUtil.replace(message, "ISO8859-1", "ISO-8859-1");
        
        // The declaration is added only when "?>" appears nowhere. A processing instruction
        // anywhere in the text also suppresses it.
        if (message.indexOf("?>") < 0) {
        	message = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + message;
        }
        
        final XMLInputFactory fact = XMLInputFactory.newInstance();
        fact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = null;
        StringReader strReader = null;
        try {
        	strReader = new StringReader(message.trim());
        	reader = fact.createXMLStreamReader(strReader);
        
        	XMLElement root = null, current = null;

        	// Each start element becomes a child of current and then current itself, with the
        	// first one becoming the root. Each end element climbs back up through getParent.
        	for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
        		if (reader.isStartElement()) {
        		
        			final XMLAttributeList attrList = new XMLAttributeList();
        		
        			final int count = reader.getAttributeCount();
        			for (int i = 0; i < count; i++) {
        				// Attributes are keyed by local name here, unlike the SAX path, so
        				// prefixes are dropped.
        				attrList.add(new XMLAttribute(
        						reader.getAttributeLocalName(i), //name
        						reader.getAttributeType(i), //type
        						reader.getAttributeValue(i))); //value
        			}
        			// Element names are local names here, so prefixes are dropped.
        			final String name = reader.getLocalName();
        		
        			XMLElement elem = new XMLElement(name, attrList);
        		
        			if (root == null) {
        				root = elem;
        			} else {
        				current.add(elem);
        			}
        		
        			current = elem;
        		}
        	
        	
        		// Each CHARACTERS or CDATA event adds its own value, so text split across events
        		// becomes several values.
        		if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
        			current.addValue(reader.getText());
        		}

        		if (reader.isEndElement()) {
        			current = current.getParent();
        		}
        	}

        	// Closing an XMLStreamReader does not close the underlying input, so the StringReader
        	// is closed in finally.
        	reader.close();

        	if (root != null) {
        		return new XMLDoc(root);
        	}
        
        	// Returns null only when no start element was seen.
        	return null;
        } finally {
        	strReader.close();
        }
    }


    /**
     * Method invoked when a text node is parsed
     * 
     * @param    chr        char[] to be parsed
     * @param    initial    initial position of the char
     * @param    length     length of the chr
     */
    public void characters(final char[] chr, final int initial, final int length) throws SAXException {
    	// characters may be called several times for one text node. Text collects in sbuilder
    	// until the next startElement or endElement flushes it.
    	String text = new String(chr, initial, length);
    	// CDATA preservation
    	if (!inCDATA && inEntity) {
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
    	// Pending text belongs to the element being closed, so it is flushed before moving up to
    	// the parent.
    	if (sbuilder.length() > 0) {
    		current.addValue(sbuilder.toString());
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
    	// Text seen before a child's start tag belongs to the parent (still current), so it is
    	// flushed before descending. Mixed content therefore yields several values on one element.
    	if (sbuilder.length() > 0) {
    		current.addValue(sbuilder.toString());
    		sbuilder.delete(0, sbuilder.length());
    	}

    	XMLAttributeList attrList;
    	// Adding the XMLAttributes
    	attrList = new XMLAttributeList();
    	for (int i = 0; i < attributes.getLength(); i++) {
    		// Attributes are stored under their qualified names, so prefixes stay as written.
    		attrList.add(new XMLAttribute(attributes.getQName(i), attributes
    				.getType(i), attributes.getValue(i)));
    	}

    	final XMLElement elem = new XMLElement(qName, attrList);

    	current.add(elem);
    	// A comment right after this start tag goes to this element. Comments before the root
    	// element find auxComment null and are dropped.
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
     * Method invoked for fatal erros
     * 
     * @param     exception        represents a SAX fatal error or warning.
     */
    public void fatalError(final SAXParseException exception) throws SAXException {
        throw new SAXException("FatalError: [" + exception.getLineNumber() + "," + exception.getColumnNumber()
                + "] " + exception.getMessage() + "\n");
    }

    /**
     * Method invoked for warnings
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
    public void comment(final char[] chr, final int initial, final int length) {
    	if (auxComment != null) {
    		auxComment.addComment(new String(chr, initial, length));
    	}
    }

    /**
     * Method invoked when is starting a CDATA session
     * 
     */
    public void startCDATA() {
    	if (!ignoreCDATA) {
    		inCDATA = true;
    		// The markers go into the buffer, so the stored value holds the literal CDATA wrapper
    		// around the section text.
    		sbuilder.append("<![CDATA[");
    	}
    }

    /**
     * Method invoked when is ending a CDATA session
     * 
     */
    public void endCDATA() {
    	if (!ignoreCDATA) {
    		inCDATA = false;
    		sbuilder.append("]]>");
    	}
    }

    /**
     * Method invoked when is starting a entity session
     * 
     * @param        name        - entity name
     */
    public void startEntity(final String name) {
    	// The flag only changes how characters() escapes text. It is on between startEntity and
    	// endEntity.
    	inEntity = true;
    }

    /**
     * Method invoked when is ending a entity session
     * 
     * @param        name        - entity name
     */
    public void endEntity(final String name) {
    	inEntity = false;
    }

    /**
     * Method invoked when is ending a DTD session
     * 
     */
    public void endDTD() {}

    /**
     * Method invoked when is starting a DTD session
     * 
     * @param        name        - DTD name
     * @param        publicId    - DTD public Id
     * @param        systemId    - DTD system Id
     */
    public void startDTD(final String name, final String publicId, final String systemId) {}
}
