package com.telnolia.commons.xml.msgid;

import com.ctc.wstx.exc.WstxIOException;
import com.ctc.wstx.exc.WstxUnexpectedCharException;
import com.telnolia.commons.utils.string.CharsetToolkit;
import com.telnolia.commons.xml.transformer.reader.NGStreamReader;
import com.telnolia.commons.xml.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Esta classe tem como objetivo principal obter a identificacao da mensagem
 * ou outros campos configurados em XML no formato ".std".
 */
public class MessageIdentifier implements EntityResolver, ErrorHandler {

	public static final String NG_VERSION = "$PRODUCTVERSION$2.00$COMPONENTVERSION$0041$";
	
	/** Logger instance. */
	private static final Logger LOG = LoggerFactory.getLogger(MessageIdentifier.class);
	
	private static final XMLInputFactory INPUT_FACTORY;
	static {
		System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
		INPUT_FACTORY = XMLInputFactory.newInstance();
		// messages are untrusted input: never resolve external entities
		INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * Deprecated. Use other {@link #getIdentification(InputStream, byte[])}.
	 * Loads the standard file "&lt;standard&gt;.std" from the class path.
	 */
	@Deprecated
	public String getIdentification(String standard, String message)
			throws Exception {
		// The system class loader is tried first, then the context class loader. If neither finds
		// the file, the overload below throws "STD FILE NOT FOUND".
		InputStream input = ClassLoader.getSystemResourceAsStream(standard.toLowerCase(Locale.ROOT) + ".std");
		if (input == null) {
			input = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(standard.toLowerCase(Locale.ROOT) + ".std");
			if (input == null)
				LOG.warn("Standart file not found: " + standard.toLowerCase(Locale.ROOT) + ".std");
		}
		String result = "";
		try {
			result = getIdentification(input, message);
		} finally {
			if (input != null)
				input.close();
		}
		return result;
	}

	/**
	 * Deprecated. Converts the message with the platform charset and
	 * delegates to {@link #getIdentification(InputStream, byte[])}.
	 */
	@Deprecated
	public String getIdentification(InputStream input, String message)
			throws Exception {
		// String.getBytes uses the platform charset, so non-ASCII content depends on the JVM
		// default.
		return getIdentification(input, message.getBytes());
	}

	/**
	 *
	 * Reads the .std file and generate a DOM object. And any field (ex. "docId",
	 * "docType", etc...) that is mapping in this file is searched in text
	 * content.
	 *
	 * @param input the .std file
	 * @param message the message content
	 * @return the identified (and optionally mapped) value, or null
	 * @throws Exception
	 */
	public String getIdentification(InputStream input, byte[] message)
			throws Exception {
		if (input == null)
			throw new Exception("STD FILE NOT FOUND");

		DOMParser domParser = new DOMParser();
		// The handlers below rethrow even warnings, so any parser report aborts reading the .std
		// file.
		domParser.setErrorHandler(this);
		domParser.setEntityResolver(this);
		// External DTDs are loaded, but resolveEntity maps every entity to the bundled schema
		// resource.
		domParser
				.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						true);
		domParser.setFeature("http://xml.org/sax/features/validation", false);
		domParser.setFeature(
				"http://apache.org/xml/features/validation/schema", false);
		domParser.parse(new InputSource(input));

		Element root = domParser.getDocument().getDocumentElement();
		NodeList idList = root.getElementsByTagName("IDENTIFIER");

		// IDENTIFIER blocks are tried in document order; the first one that yields a value wins.
		for (int i = 0; i < idList.getLength(); i++) {
			Element idElement = (Element) idList.item(i);
			Element typeElem = (Element) idElement.getElementsByTagName("*").item(0);
			String ident = null;
			// Only the first child element selects the method; any other tag leaves ident null.
			if (typeElem.getTagName().equals("TXT"))
				ident = getTXTIdentification(idElement, message);
			else if (typeElem.getTagName().equals("XML"))
				ident = getXMLIdentificationWithStax(idElement, message);
			else if (typeElem.getTagName().equals("XPATH"))
				ident = getXMLIdentificationWithXPath(idElement, message);

			if (ident != null) {
				ident = ident.trim();
				NodeList mapList = idElement.getElementsByTagName("MAP");
				if (mapList.getLength() == 0)
					return ident;

				// When MAP entries exist but no FROM equals the trimmed value, nothing is returned
				// for this IDENTIFIER and the next one is tried. FROM text is compared untrimmed.
				for (int j = 0; j < mapList.getLength(); j++) {
					Element map = (Element) mapList.item(j);
					Element from = (Element) map.getElementsByTagName("FROM").item(0);
					if (LOG.isDebugEnabled() && from != null)
						LOG.debug("from : " + from.getFirstChild().getNodeValue());
					if ((from != null) && (from.getFirstChild().getNodeValue().equals(ident))) {
						String toPartner = map.getElementsByTagName("TO").item(0)
								.getFirstChild().getNodeValue().trim();
						if (LOG.isDebugEnabled())
							LOG.debug("to : " + toPartner);
						return toPartner;
					}
				}
			}
		}
		return null;
	}

	private String getTXTIdentification(Element root, byte[] message)
			throws Exception {
		Element txtElem = (Element) root.getElementsByTagName("TXT").item(0);
		if (txtElem == null)
			return null;
		Element regex = (Element) root.getElementsByTagName("REGEXP").item(0);
		if (regex != null) {
			String regExValue = regex.getFirstChild().getNodeValue();
			Element groupElement = (Element) root.getElementsByTagName("GROUP")
					.item(0);
			int group = groupElement == null ? 1 : Integer
					.parseInt(groupElement.getFirstChild().getNodeValue());
			Pattern pattern = Pattern.compile(regExValue);
			// Decoded with the platform charset, unlike the StAX path, which guesses the encoding.
			Matcher matcher = pattern.matcher(new String(message));
			if (matcher.find()) {
				int groups = matcher.groupCount();
				// GROUP n returns matcher group n-1, so the default GROUP 1 yields the whole match
				// (group 0). Accepted values run from 1 to groupCount + 1: with two capturing groups,
				// GROUP 2 gives group 1, GROUP 3 gives group 2 and GROUP 4 gives null.
				if (((group - 1) <= groups) && (group > 0))
					return matcher.group(group - 1);
			}
			return null;
		}
		char eol = '\n';
		if (txtElem.hasAttribute("eol")) {
			String eolChar = txtElem.getAttribute("eol");
			// An eol such as "\9" is read as a decimal character code (tab here). A lone "\" stays
			// a backslash, and an empty attribute falls back to '\n'.
			if ((eolChar != null) && eolChar.startsWith("\\")
					&& (eolChar.length() > 1))
				eolChar = String.valueOf((char) Integer.parseInt(eolChar
						.substring(1)));
			eol = ((eolChar != null) && (eolChar.length() > 0)) ? eolChar
					.charAt(0) : '\n';
		}
		int blocksize = txtElem.hasAttribute("blocksize") ? Integer
				.parseInt(txtElem.getAttribute("blocksize")) : 0;

		// reads the message line by line, split at eol
		NGStreamReader reader = new NGStreamReader(new ByteArrayInputStream(message), eol);
		reader.setBlock(blocksize);

		Element lineMatchElem = (Element) root.getElementsByTagName(
				"LINEMATCH").item(0);
		String line = null;
		String token = null;
		if (lineMatchElem == null) {
			Element lineNumberElem = (Element) root.getElementsByTagName(
					"LINENUMBER").item(0);
			String lineNumber = lineNumberElem.getFirstChild().getNodeValue();
			int lineNum = Integer.parseInt(lineNumber);
			int idx = 1;
			while (((line = reader.readLine()) != null) && (idx++ != lineNum)) {
			}
		} else {
			String lineMatch = lineMatchElem.getFirstChild().getNodeValue();
			while (((line = reader.readLine()) != null)
					&& (!line.startsWith(lineMatch))) {
			}
		}

		if (line != null) {
			Element separatorElem = (Element) root.getElementsByTagName(
					"SEPARATOR").item(0);
			if (separatorElem != null) {
				String separator = separatorElem.getFirstChild().getNodeValue();
				// "\59" style values are decimal character codes, here ';'.
				if ((separator != null) && separator.startsWith("\\"))
					separator = String.valueOf((char) Integer
							.parseInt(separator.substring(1).trim()));
				Element occurrenceElem = (Element) root.getElementsByTagName(
						"OCCURRENCE").item(0);
				String occurrence = occurrenceElem.getFirstChild()
						.getNodeValue();
				int occurenceInt = Integer.parseInt(occurrence);
				// StringTokenizer treats every character of separator as a delimiter and skips
				// empty fields, so in "a;;b" with ";" OCCURRENCE 2 is "b", not the empty field.
				StringTokenizer stLine = new StringTokenizer(line, separator);
				int i = 1;
				while (stLine.hasMoreTokens()) {
					String tokenTmp = stLine.nextToken();
					if (i == occurenceInt) {
						token = tokenTmp.trim();
						break;
					}
					i++;
				}
			}

			if (token != null)
				line = token;

			Element startElem = (Element) root.getElementsByTagName("START")
					.item(0);
			if (startElem != null) {
				String start = startElem.getFirstChild().getNodeValue();
				// START is 1-based and applies to the token when a separator matched, otherwise to
				// the whole line. START 3 with LENGTH 4 on "ABCDEFGH" gives "CDEF"; a line shorter
				// than START-1+LENGTH gives null.
				int startIdx = Integer.parseInt(start) - 1;
				Element lengthElem = (Element) root
						.getElementsByTagName("LENGTH").item(0);
				String length = lengthElem.getFirstChild().getNodeValue();

				int len = Integer.parseInt(length);
				return (line.length() >= startIdx + len) ? line.substring(startIdx, startIdx + len).trim() : null;
			}
			// Without START this is the selected token, which is null when no SEPARATOR is
			// configured even though a line was found.
			return token;
		}
		return null;
	}

	/**
	 * Extract string value by given XPath expression.
	 * <p>
	 * The expression is first evaluated as a node; if it selects a node, the
	 * node's text content is returned. If the result cannot be taken as a node,
	 * the expression is evaluated again as a string and that value is returned.
	 * 
	 * @param doc Document
	 * @param path XPath expression
	 * @return extracted string
	 * @throws XPathExpressionException
	 */
	public String evaluateXPath(Document doc, String path) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		XPathExpression expr = xpath.compile(path);
		
		try {
			// Expressions such as "count(//x)" do not yield a node and throw here. They are then
			// evaluated again as a string, e.g. "3".
			Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
			if (node == null) {
				return null;
			}
			return node.getTextContent();
		} catch (XPathException e) {
			// maybe the output is just a text value
			return expr.evaluate(doc);
		}
	}

	/**
	 * Find value by given XPath expression.
	 */
	private String getXMLIdentificationWithXPath(Element root, byte[] message) throws Exception {
		Element exprElem = (Element) root.getElementsByTagName("EXPRESSION").item(0);
		String expr = exprElem.getFirstChild().getNodeValue();
		Document doc = XMLUtil.getDocument(message);
		return evaluateXPath(doc, expr);
	}

	/**
	 *
	 * Streams over the XML message following the configured path and returns
	 * the element name, its text or the configured attribute value.
	 *
	 * @throws Exception
	 */
	private String getXMLIdentificationWithStax(Element root, byte[] message) throws Exception {
		Element pathElem = (Element) root.getElementsByTagName("PATH").item(0);

		String path = pathElem.getFirstChild().getNodeValue();

		Element valueElem = (Element) root.getElementsByTagName("VALUE-OF").item(0);

		StringTokenizer stPath = new StringTokenizer(path, "/");
		String token = stPath.nextToken();
		// tokensNumber is the count of path segments, and countTokens tracks the current element
		// depth. An element can advance the path only while depth does not exceed the segment
		// count. "?" matches any element name.
		int tokensNumber = stPath.countTokens() + 1;
		ByteArrayInputStream bais = null;
		
		// The encoding is guessed from the message contents.
		CharsetToolkit ctk = new CharsetToolkit(message);
		String encode = ctk.guessEncoding();
		int countTokens = 0;

		XMLStreamReader reader = null;
		try {		
			bais = new ByteArrayInputStream(message);

			reader = INPUT_FACTORY.createXMLStreamReader(bais, encode);

			for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
				if (reader.isStartElement()) {
					String current = reader.getLocalName();
					countTokens++;
					if (current.equals(token) || "?".equals(token)) {
						if (countTokens <= tokensNumber) {
							// Checks whether it has more tokens, if not end
							// reading.
							if (!stPath.hasMoreTokens()) {
								if (valueElem == null) {
									String prefix = reader.getPrefix();
									// A prefixed element is returned as "prefix:localName".
									if (prefix != null && !prefix.equals("")) {
										return prefix + ":" + reader.getLocalName();
									} else {
										return reader.getLocalName();
									}
								} else {
									String value = valueElem.getFirstChild()
											.getNodeValue();
									if (".".equals(value)) {
										// "." returns the first event after the start tag if it is
										// text or CDATA; an empty element or one that opens with a child
										// gives "".
										reader.next();
										if (reader.isCharacters() || reader.getEventType() == XMLStreamConstants.CDATA) {
											return reader.getText();
										} else {
											return "";
										}
									} else {
										int count = reader.getAttributeCount();
										for (int i = 0; i < count; i++) {
											if (reader.getAttributeLocalName(i)
													.equals(value)) {
												// attribute value to find was
												// found
												return reader.getAttributeValue(i);
											}
										}
									}
									// attribute not present here: keep reading
									continue;
								}
							}
							// gets the next token!
							token = stPath.nextToken();
						}
					}
				}
				if (reader.isEndElement()) {
					countTokens--;
				}
			}
		} catch (WstxUnexpectedCharException e) {
			// non wellformed file
			if (LOG.isDebugEnabled())
				LOG.debug("Message is not a valid xml: " + e.getMessage());
			// A malformed message gives null, so the caller moves on to the next IDENTIFIER.
			return null;
		} catch (WstxIOException e) {
			// A charset mismatch is rethrown with the guessed encoding in its message; other I/O
			// errors propagate unchanged.
			if (e.getCause() instanceof CharConversionException) {
				Exception exc = new CharConversionException("Message charset does not correspond to its contents. Actual encoding: " + encode);
				exc.initCause(e);
				throw exc;
			} else {
				throw e;
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			IOUtils.closeQuietly(bais);
		}
		return null;
	}

	/**
	 * @param msg
	 * @return array de String com 4 posicoes para "from", "to", "type" e
	 *         "number"
	 */
	public String[] getTelnoliaIdentifications(String msg) {
		String from = "";
		String toPartner = "";
		String type = "";
		String number = "";

		long time1 = System.currentTimeMillis();
		try {
			MessageIdentifier msgId;

			String message = msg;

			msgId = new MessageIdentifier();
			// Lookups run in this order, and the first exception skips the rest, leaving them "".
			// A lookup that finds nothing stores null, not "".
			from = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_Origin", message);
			toPartner = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_Receiver", message);
			type = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_DocType", message);
			number = msgId.getIdentification("com/telnolia/arch/comm/TelnoLia_DocIdentifier", message);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		long time2 = System.currentTimeMillis();

		if (LOG.isDebugEnabled())
			LOG.debug("Identifications Time = " + (time2 - time1));

		return new String[] { from, toPartner, type, number };
	}
	
	/**
	 * Resolves every entity to the bundled MessageIdentifier schema.
	 */
	public InputSource resolveEntity(String publicId,
			String systemId) throws SAXException {
		return new InputSource(getClass().getClassLoader().getResourceAsStream("com/telnolia/arch/comm/MessageIdentifier.xsd"));
	}

	public void error(SAXParseException spe) throws SAXException {
		throw spe;
	}

	public void fatalError(SAXParseException spe) throws SAXException {
		throw spe;
	}

	public void warning(SAXParseException spe) throws SAXException {
		throw spe;
	}

}
