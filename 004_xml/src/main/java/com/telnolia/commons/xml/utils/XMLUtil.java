/*
 * Static helpers for reading, changing and writing XML. They cover DOM attribute lookup and
 * slash-separated child paths, and parsing strings or byte arrays into DOM documents; byte parsing
 * borrows a document builder from a shared pool and hands it back afterwards. They also serialize
 * documents, elements and nodes to text or bytes, escape and unescape entities, and run XPath
 * queries to find, count or rewrite element text. The only shared state is three static factories:
 * each call creates its own transformer, StAX writer or XPath object from them. A StAX helper
 * copies one element's events out of a running reader.
 */
package com.telnolia.commons.xml.utils;

import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.utils.string.NGStringUtil;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.parser.XMLParserPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.dom.AttributeMap;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public final class XMLUtil {
	
	/**
	 * Receives debug messages when XPath replacement or counting fails and those errors are
	 * swallowed, and error messages when a pooled builder cannot be invalidated.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(XMLUtil.class);

	/**
	 * Shared factory; each method asks it for a new Transformer per call rather than sharing one
	 * transformer.
	 */
	private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    private static final XMLOutputFactory STAX_WRITER_FACTORY = XMLOutputFactory.newFactory();

    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0017$";

	/**
	 * Only static members, so instantiation is blocked.
	 */
	private XMLUtil() {
		
	}

	public static String getAttribute(Node node, String attrName) {
		// Per the DOM API, nodes other than elements return null here, which is why the null check
		// follows; a missing attribute also yields null.
		NamedNodeMap nodeMap = node.getAttributes();

		if (nodeMap == null)
			return null;

		Node attr = nodeMap.getNamedItem(attrName);
		return attr == null ? null : attr.getNodeValue();
	}

	public static String getAttribute(Node node, String attrName, String defaultValue) {
		String att = getAttribute(node, attrName);
		return att == null ? defaultValue : att;
	}

	public static void addToProperties(AttributeMap attrMap, Properties props) {
		// A null map adds nothing; attributes whose names are already keys overwrite the earlier
		// values.
		if (attrMap == null)
			return;
		for (int i = 0; i < attrMap.getLength(); i++) {
			Node attr = attrMap.item(i);
			props.setProperty(attr.getNodeName(), attr.getNodeValue());
		}
	}

	/**
	 * Matches only direct children at each level, stepping one path segment per recursion, and
	 * returns matches in document order. For "a/b" under root it keeps each child named "a" and
	 * collects each of its children named "b".
	 */
	public static Vector<?> getInternalNodes(String nodeName, Node root) {
		Vector<Object> vec = new Vector<Object>();
		String testString = nodeName;
		int index = nodeName.indexOf('/');
		if (index != -1) {
			testString = nodeName.substring(0, index);
		}
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals(testString)) {
				if (index == -1) {
					vec.addElement(node);
				} else {
					// The rest of the path after the first slash is resolved under each matching
					// child, so several matching parents merge their results into one vector.
					vec.addAll(getInternalNodes(nodeName.substring(index + 1), node));
				}
			}
		}
		return vec;
	}

	public static Node getInternalNode(String nodeName, Node root) {
		Vector<?> vec = getInternalNodes(nodeName, root);
		// The first match in document order, or null when the path matches nothing.
		return vec.isEmpty() ? null : (Node) vec.firstElement();
	}

	public static String getInternalNodeValue(String nodeName, Node root) {
		Node node = getInternalNode(nodeName, root);
		String answer = null;
		if (node != null) {
			// Reads only the first child, expected to be the text node, and strips surrounding
			// whitespace.
			answer = node.getFirstChild().getNodeValue().trim();
		}
		return answer;
	}

	public static Properties getAttributes(Node node) {
		return getAttributes(node, new Properties());
	}

	public static Properties getAttributes(Node node, Properties props) {
		NamedNodeMap nodeMap = node.getAttributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node attr = nodeMap.item(i);
			props.setProperty(attr.getNodeName(), attr.getNodeValue());
		}
		return props;
	}

	/**
	 * Parses with DTD loading, DTD validation and schema validation switched off. Any failure
	 * surfaces as an unchecked RuntimeException carrying the cause's message.
	 */
	public static Document getDocument(String msg) {

		Document mapDoc = null;

		try {
			DOMParser domParser = new DOMParser();
			domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domParser.setFeature("http://xml.org/sax/features/validation", false);
			domParser.setFeature("http://apache.org/xml/features/validation/schema", false);
			// do not resolve external entities
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domParser.parse(new InputSource(new StringReader(msg)));
			mapDoc = domParser.getDocument();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return mapDoc;
	}

	public static Document getDocument(byte[] message) throws Exception {
		Document result = null;
		try {
			// The encoding is guessed from the raw bytes and forced on the parser for the first
			// attempt.
			CharsetToolkit ctk = new CharsetToolkit(message);
			String encoding = ctk.guessEncoding();
			// Only a SAXParseException triggers the retry below; other exceptions from this
			// attempt propagate to the caller.
			result = getDocument(message, encoding, false);
		} catch (SAXParseException exc) {
			// retry without forcing the guessed encoding
			result = getDocument(message, null, false);
		}
		return result;
	}

	/**
	 * The namespaceAware flag picks the pool key, the invalidate call and the return call, so all
	 * three branches must stay in step when one is changed. An empty or null encoding leaves
	 * encoding detection to the parser.
	 */
	public static Document getDocument(byte[] message, String encoding, boolean namespaceAware) throws Exception {
		Document result = null;
		DocumentBuilder docBuilder = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(message);
			InputSource source = new InputSource(bais);
			if (!StringUtils.isEmpty(encoding)) {
				source.setEncoding(encoding);
			}
			if (namespaceAware) {
				docBuilder = (DocumentBuilder) XMLParserPool.getPool().borrowObject(XMLParserPool.DOC_BUILDER_NS_PARSER);
			} else {
				docBuilder = (DocumentBuilder) XMLParserPool.getPool().borrowObject(XMLParserPool.DOC_BUILDER_PARSER);
			}
			result = docBuilder.parse(source);
		} catch (Exception e) {
			// A builder that failed is invalidated before the exception is rethrown; a failure
			// while invalidating is only logged so the original exception still reaches the
			// caller.
			try {
				if (namespaceAware) {
					XMLParserPool.invalidateDocBuilderNS(docBuilder);
				} else {
					XMLParserPool.invalidateDocBuilder(docBuilder);
				}
			} catch (Exception e1) {
				LOG.error(e1.getMessage(), e1);
			}
			throw e;
		} finally {
			IOUtils.closeQuietly(bais);
			// Runs on success and failure alike, handing the builder back to the pool after each
			// call.
			if (namespaceAware) {
				XMLParserPool.returnDocBuilderNS(docBuilder);
			} else {
				XMLParserPool.returnDocBuilder(docBuilder);
			}
		}
		return result;
	}

	public static byte[] omitXMLDeclaration(String message) throws Exception {
		// The string is encoded with the platform default charset before parsing.
		return omitXMLDeclaration(message.getBytes());
	}

	public static byte[] omitXMLDeclaration(byte[] message) throws Exception {
		// Identity transform whose only change is dropping the leading XML declaration.
		Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
		transformer.setOutputProperty("omit-xml-declaration", "yes");

		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		OutputStream outStream = null;

		try {
			bais = new ByteArrayInputStream(message);
			baos = new ByteArrayOutputStream();

			// The source goes through the reader from createXMLReader, so external DTDs and
			// external entities are not fetched while copying.
			transformer.transform(new SAXSource(createXMLReader(), new InputSource(bais)), new StreamResult(baos));

			outStream = new ByteArrayOutputStream();
			outStream.write(baos.toByteArray());
			// The transformed bytes are decoded and re-encoded with the platform default charset
			// before being returned.
			return outStream.toString().getBytes();
		} finally {
			baos.close();
			bais.close();
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	private static XMLReader createXMLReader() throws SAXException {
		// Plain Xerces SAX reader with external DTD loading and both kinds of external entity
		// resolution disabled, matching the settings in getDocument(String).
		org.apache.xerces.parsers.SAXParser parser = new org.apache.xerces.parsers.SAXParser();
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// do not resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return parser;
	}

	public static String toString(Document doc) throws IOException {
		// A null document gives null rather than an exception.
		if (doc == null) {
			return null;
		}
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// Output is indented with ISO-8859-1 as the declared encoding, and decoded with it.
			XMLSerializer xmls = new XMLSerializer(baos, new OutputFormat("XML", "ISO-8859-1", true));
			xmls.serialize(doc);
			return baos.toString("ISO-8859-1");
		} finally {
			baos.close();
		}
	}

	/**
	 * Keys are qualified names, so prefixed attributes keep their prefix; a repeated name keeps
	 * the last value.
	 */
	public static Properties toProperties(Attributes att) {
		Properties props = new Properties();
		for (int i = 0; i < att.getLength(); i++) {
			props.setProperty(att.getQName(i), att.getValue(i));
		}
		return props;
	}

	/**
	 * Same indented ISO-8859-1 serialization as toString(Document), applied to a single element
	 * and its subtree.
	 */
	public static String toString(Element doc) throws IOException {
		if (doc == null) {
			return null;
		}
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			XMLSerializer xmls = new XMLSerializer(baos, new OutputFormat("XML", "ISO-8859-1", true));
			xmls.serialize(doc);
			return baos.toString("ISO-8859-1");
		} finally {
			baos.close();
		}
	}

	public static String toValidXML(String value) {
		String localValue = value;
		// The ampersand is escaped first so the entities added in the later steps are not escaped
		// again. For "a<b" the result is "a&lt;b"; escaping "&" last would give "a&amp;lt;b".
		localValue = NGStringUtil.replace(localValue, "&", "&amp;");
		localValue = NGStringUtil.replace(localValue, "<", "&lt;");
		localValue = NGStringUtil.replace(localValue, ">", "&gt;");
		localValue = NGStringUtil.replace(localValue, "\"", "&quot;");
		localValue = NGStringUtil.replace(localValue, "'", "&apos;");
		return localValue;
	}

	public static String toValidJava(String value) {
		String localValue = value;
		localValue = NGStringUtil.replace(localValue, "&lt;", "<");
		localValue = NGStringUtil.replace(localValue, "&gt;", ">");
		localValue = NGStringUtil.replace(localValue, "&quot;", "\"");
		localValue = NGStringUtil.replace(localValue, "&apos;", "'");
		// "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
		localValue = NGStringUtil.replace(localValue, "&amp;", "&");
		return localValue;
	}

	@SuppressWarnings("unchecked")
	public static Collection getAllOccurrancesOf(XMLElement underElement, String tagName) {
		Vector elements = new Vector();
		Enumeration elems = underElement.getElements();
		while (elems.hasMoreElements()) {
			XMLElement elem = (XMLElement) elems.nextElement();
			if (elem.getName().equals(tagName)) {
				elements.add(elem);
			} else {
				elements.addAll(getAllOccurrancesOf(elem, tagName));
			}
		}
		return elements;
	}

	public static byte[] nodeToByteArray(Node node) throws Exception {
		ByteArrayOutputStream out = null;
		try {
			Source source = new DOMSource(node);
			out = new ByteArrayOutputStream();
			Result result = new StreamResult(out);
			// Default transformer settings, so the output format is whatever the platform
			// transformer produces for an identity copy.
			Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
			transformer.transform(source, result);
			return out.toByteArray();
		} finally {
			out.close();
		}
	}

	/**
	 * Splits the path at its last slash into parent path and tag name. For "/root/items/item" the
	 * parent is "/root/items" and the tag is "item". An existing tag gets its text replaced;
	 * otherwise a new element is built under the first matching parent, and the document is
	 * returned as is when no parent matches.
	 */
	public static Document createOrReplaceTagInDocument(Document document, String xpathToTag, String insertAfter, String newValue) throws XPathExpressionException {

		String xpathToParent = xpathToTag;
		String tagName = "";

		int indexOfSlash = xpathToParent.lastIndexOf('/');
		if (indexOfSlash > -1) {
			xpathToParent = xpathToParent.substring(0, indexOfSlash);
			tagName = xpathToTag.substring(indexOfSlash + 1);
		}

		NodeList list = findNodes(document, xpathToTag);

		Document result;
		if (list.getLength() == 0) {
			NodeList parentList = findNodes(document, xpathToParent);
			if (parentList.getLength() > 0) {
				Node node = document.createElement(tagName);
				node.setTextContent(newValue);

				NodeList children = parentList.item(0).getChildNodes();
				boolean insert = false;
				// The new element goes in front of the first sibling that follows the first child
				// named insertAfter. If no such child exists, or it is the last child, the loop
				// inserts nothing.
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeName().equals(insertAfter)) {
						insert = true;
					} else if (insert) {
						parentList.item(0).insertBefore(node, children.item(i));
						break;
					}
				}
			}
			result = document;
		} else {
			result = replaceTagInDocument(document, xpathToTag, newValue);
		}

		return result;
	}

	public static Document replaceTagInDocument(Document document, String xpathToTag, String newValue) {
		try {
			// The path "/" selects just the document root node, so the loop body runs once and the
			// tag path is evaluated from there.
			NodeList customDataNodeSet = findNodes(document, "/");

			for (int i = 0; i < customDataNodeSet.getLength(); i++) {
				Node customDataNode = customDataNodeSet.item(i);

				NodeList locationNodeSet = findNodes(customDataNode, xpathToTag);
				if (locationNodeSet.getLength() > 0) {
					// Only the first match is changed; further matches keep their old text.
					locationNodeSet.item(0).setTextContent(newValue);
				}
			}
		} catch (XPathExpressionException e) {
			// A bad expression is logged at debug level and the document is returned unchanged, so
			// callers get no error signal.
			LOG.debug("Error replacing tag content: " + e.getMessage());
		}

		return document;
	}

	public static NodeList findNodes(Object obj, String xPathString) throws XPathExpressionException {
		XPath xPath = XPATH_FACTORY.newXPath();
		XPathExpression expression = xPath.compile(xPathString);
		// The context object may be a Document or any Node; the expression is compiled fresh on
		// every call.
		return (NodeList) expression.evaluate(obj, XPathConstants.NODESET);
	}

	public static int countTag(Document doc, String tagToCount) {
		int count = 0;

		try {
			XPath xPath = XPATH_FACTORY.newXPath();
			// The argument is wrapped in an XPath count() call, so it must be a node-set
			// expression such as "//item".
			XPathExpression expression = xPath.compile("count(" + tagToCount + ")");
			// The count is read back as a string and parsed; any failure in compiling, evaluating
			// or parsing leaves the result at 0.
			count = Integer.valueOf(expression.evaluate(doc));
		} catch (Exception e) {
			LOG.debug("Error counting tag (returning 0) : " + e.getMessage());
		}

		return count;
	}

	public static Node findNode(Object obj, String xPathString) throws XPathExpressionException {
		XPath xPath = XPATH_FACTORY.newXPath();
		XPathExpression expression = xPath.compile(xPathString);
		// An empty node set yields null from item(0) rather than an exception.
		return ((NodeList) expression.evaluate(obj, XPathConstants.NODESET)).item(0);
	}

	/**
	 * Expects currentEvent to be a start element already read from the reader, and copies
	 * everything up to and including its matching end element into new bytes.
	 */
	public static byte[] extractTag(XMLEventReader reader, XMLEvent currentEvent) throws XMLStreamException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEventWriter writer = STAX_WRITER_FACTORY.createXMLEventWriter(baos);

		writer.add(currentEvent);
		// Depth counts open elements nested inside currentEvent. For a start element a containing
		// an empty element b: the start of b raises depth to 1, its end lowers it to 0, and the
		// end of a lowers it to -1 after being written, which ends the loop.
		int depth = 0;

		// copy events until the end element matching currentEvent has been written
		while (reader.hasNext() && depth >= 0) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartElement()) {
				depth++;
			} else if (event.isEndElement()) {
				depth--;
			}

			// Every event is written, including the closing end element that drives depth below
			// zero.
			writer.add(event);
		}

		// Closing flushes buffered events into the byte stream before its contents are read; the
		// copy also stops early if the reader runs out of events.
		writer.close();
		return baos.toByteArray();
	}
}
