/*
 * Converts between line-oriented text records and an XML tree, in both directions, driven by a map
 * XML document. The records are either fixed-width or separator-delimited. In the map, LINE
 * elements describe records, their FIELD children describe values, and their CHILD children name
 * the records nested under them. Text-to-XML reads lines one by one, picks a LINE for each by
 * identifier matching or boundary counting, attaches the new element under the latest record that
 * declares it as a child, and fills its fields with the positioned or separated parser.
 * XML-to-text walks the source root's child elements, renders each through its LINE and recurses
 * into the declared children. Both directions run makeSequence on the map first, because record
 * selection reads the start defaults and the group and sequence attributes it writes.
 */
package com.telnolia.commons.xml.transformer.tcl;

import com.telnolia.base.util.VarStringTokenizer;
import com.telnolia.commons.xml.model.XMLDoc;
import com.telnolia.commons.xml.model.XMLElement;
import com.telnolia.commons.xml.utils.XMLUtil;
import com.telnolia.commons.xml.transformer.reader.NGStreamReader;
import com.telnolia.commons.xml.transformer.util.NGDecimalFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Class TCLProcessor - two way conversion between TCL text files and XML, driven by a map
  */
public class TCLProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(TCLProcessor.class);

    /**
     * Names looked up in the map document. The _group and _sequence attributes are not expected in
     * the map as written; makeSequence adds them to each LINE element before any record is
     * matched.
     */
    private static final String MAP_CHILD = "CHILD";
    private static final String MAP_GROUP = "_group";
    private static final String MAP_SEQUENCE = "_sequence";
    private static final String MAP_BLOCKSIZE = "blocksize";
    private static final String MAP_BOUNDARY = "boundary";
    private static final String MAP_IDENTIFIER = "identifier";
    private static final String MAP_SEPARATOR = "separator";
    private static final String MAP_FIELD = "FIELD";
    private static final String MAP_START = "start";
    private static final String FIELD_LENGTH = "length";
    private static final String FIELD_QUOTE = "quote";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NGCID = "ngcid";
    private static final String FIELD_NGTID = "ngtid";
    private static final String FIELD_TXT_FORMAT = "txtFormat";

    /** Method TXT2XML
      * @param source
      * @param map
      * @return The XML conversion of the byte stream
      * @exception IOException propagated if something goes wrong
      */
    public byte[] Txt2XML(byte[] source, String map) throws IOException {
        ByteArrayInputStream bSource = new ByteArrayInputStream(source);
        // The map is loaded as a resource of the system class loader, so map is a resource path. A
        // missing resource fails with IOException before any parsing starts.
        InputStream bMap = ClassLoader.getSystemResourceAsStream(map);
        ByteArrayOutputStream bTarget = new ByteArrayOutputStream();
        try {
            if (bMap == null) {
                throw new IOException("Map '" + map + "' was not found in classpath");
            }
            Txt2XML(bSource, bMap, bTarget);
        } finally {
            bSource.close();
            bTarget.close();
            if (bMap != null) { bMap.close(); }
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available after
        // the finally block.
        return bTarget.toByteArray();
	}

    /** Sets the DecimalFormatSymbols object depending on the DecimalSeparator specified
      */
    private DecimalFormatSymbols setXMLSymbols(String xmlLocale, DecimalFormatSymbols xmlSymbols) {
        // The incoming symbols are never kept. An empty locale, which is also what DOM
        // getAttribute gives for an absent attribute, selects US symbols. Otherwise the value is
        // split on underscores into language and optional country, so "de_DE" builds Locale("de",
        // "DE") and any third part is ignored. These symbols supply the decimal separator and
        // number symbols for XML-side values.
        DecimalFormatSymbols localXmlSymbols = xmlSymbols;
        if ("".equals(xmlLocale)) { localXmlSymbols = new DecimalFormatSymbols(Locale.US); }
        else {
            StringTokenizer tokenizer = new StringTokenizer(xmlLocale, "_");
            localXmlSymbols = new DecimalFormatSymbols(new Locale(tokenizer.nextToken(), tokenizer.hasMoreTokens()?tokenizer.nextToken():""));
        }
        return localXmlSymbols;
    }

    /** Sets the DecimalFormatSymbols object depending on the DecimalSeparator specified
      */
    private DecimalFormatSymbols setTXTSymbols(String txtLocale, DecimalFormatSymbols txtSymbols) {
        // Same rule as setXMLSymbols, applied to the symbols used to parse and write numbers on
        // the text side.
        DecimalFormatSymbols localTxtSymbols = txtSymbols;
        if ("".equals(txtLocale)) { localTxtSymbols = new DecimalFormatSymbols(Locale.US); }
        else {
            StringTokenizer tokenizer = new StringTokenizer(txtLocale, "_");
            localTxtSymbols = new DecimalFormatSymbols(new Locale(tokenizer.nextToken(), tokenizer.hasMoreTokens()?tokenizer.nextToken():""));
        }
        return localTxtSymbols;
    }

    /**
     * An InputStream that forwards every read to the wrapped stream and copies each byte actually
     * returned into out. Whatever the line reader consumes is therefore also recorded; Txt2XML
     * uses this to capture the original message.
     */
    private class InputStreamWriter extends InputStream {
        private final transient OutputStream out;
        private final transient InputStream input;

        public InputStreamWriter(InputStream source, OutputStream output) { input = source; out = output; }

        /**
         * Closing closes both the source and the copy target.
         */
        public void close() throws IOException { input.close(); out.close(); }

        public int available() throws IOException { return input.available(); }

        /**
         * At end of stream (-1) nothing is copied; otherwise the single byte read is written
         * through.
         */
        public int read() throws IOException { int readChar = input.read(); if (readChar != -1) { out.write(readChar); }; return readChar; }

        public int read(byte[] bytes) throws IOException { int read = input.read(bytes); if (read != -1) { out.write(bytes, 0, read); }; return read; }

        /**
         * Only the returned count of bytes, starting at off, is copied, so a short read copies
         * exactly what the caller received.
         */
        public int read(byte[] bytes, int off, int len) throws IOException { int read = input.read(bytes, off, len); if (read != -1) { out.write(bytes, off, read); }; return read; }
    }

    /** Transform a text file formated in a tcl standard to a XML file.
      * @param source = inputstream with text file
      * @param map = inputstream with map file
      * @param target = outputstream with XML file
      * @exception IOException
      */
    public void Txt2XML(InputStream source, InputStream map, OutputStream target) throws IOException {
        Document mapDoc = null;
        DecimalFormatSymbols txtSymbols = new DecimalFormatSymbols();
        DecimalFormatSymbols xmlSymbols = new DecimalFormatSymbols();

        try {
            // Before the map is parsed, external DTD loading, DTD and schema validation, and
            // external general and parameter entities are all switched off. Any parser failure is
            // rethrown as IOException carrying the original cause.
            DOMParser domParser = new DOMParser();
            domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            domParser.setFeature("http://xml.org/sax/features/validation", false);
            domParser.setFeature("http://apache.org/xml/features/validation/schema", false);
            domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domParser.parse(new InputSource(map));
            mapDoc = domParser.getDocument();
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        Element mapRoot = mapDoc.getDocumentElement();
        // A missing separator attribute leaves separator null, which selects fixed-width parsing
        // for every line. A value starting with a backslash is read as a decimal character code,
        // so "\9" becomes a tab; a non-numeric code throws NumberFormatException.
        String separator = mapRoot.hasAttribute(MAP_SEPARATOR)?mapRoot.getAttribute(MAP_SEPARATOR):null;
        if (separator != null && separator.startsWith("\\")) { separator = String.valueOf((char)Integer.parseInt(separator.substring(1)));}
        // DOM returns an empty string for a missing eol attribute, and the empty value makes the
        // reader use its no-argument constructor. The backslash code form works as it does for the
        // separator.
        String eolChar = mapRoot.getAttribute("eol");
        if (eolChar != null && eolChar.startsWith("\\")) { eolChar = String.valueOf((char)Integer.parseInt(eolChar.substring(1))); }
        // A missing blocksize gives 0, which is passed unchanged to the reader's setBlock.
        int blockSize = mapRoot.hasAttribute(MAP_BLOCKSIZE)?Integer.parseInt(mapRoot.getAttribute(MAP_BLOCKSIZE)):0;
        // With a boundary, records are not matched by identifier. LINE elements are used by index,
        // and each text line equal to the boundary advances to the next one.
        String boundary = mapRoot.hasAttribute(MAP_BOUNDARY)?mapRoot.getAttribute(MAP_BOUNDARY):null;
        // In this direction edifact only changes how findMap matches identifiers.
        boolean edifact = "true".equalsIgnoreCase(mapRoot.getAttribute("edifact"));
        boolean includeMsg = "true".equalsIgnoreCase(mapRoot.getAttribute("includeOriginal"));

        xmlSymbols = setXMLSymbols(mapRoot.getAttribute("xmlLocale"), xmlSymbols);
        txtSymbols = setTXTSymbols(mapRoot.getAttribute("txtLocale"), txtSymbols);

        // Substitution needs both attributes. replaceLineFrom is a regular expression applied to
        // every line before it is matched.
        String replaceLineFrom = mapRoot.hasAttribute("replaceLineFrom")?mapRoot.getAttribute("replaceLineFrom"):null;
        String replaceLineTo = mapRoot.hasAttribute("replaceLineTo")?mapRoot.getAttribute("replaceLineTo"):null;

        int bound = 0;
        // getElementsByTagName returns every LINE below the root in document order, nested ones
        // included. alNodes is a separate mutable list of the same elements that findMap reorders
        // on every call, moving the previous record's children to the front, so the search order
        // depends on the lines already read.
        NodeList mapLines = mapRoot.getElementsByTagName("LINE");
        ArrayList alNodes = new ArrayList();
        for (int i = 0; i < mapLines.getLength(); i++) {
            alNodes.add(mapLines.item(i));
        }
        // Must run before the read loop, because findMap parses the start attributes and compares
        // the _group and _sequence values that makeSequence writes.
        makeSequence(mapLines);
        ByteArrayOutputStream fullMessage = null;
        try {
            if (includeMsg) {
                fullMessage = new ByteArrayOutputStream();
                // The original message is captured while the input stream is read
                source = new InputStreamWriter(source, fullMessage);
            }
            // Only the first character of eol is used as the line terminator.
            NGStreamReader brSource = ("".equals(eolChar))?new NGStreamReader(source):new NGStreamReader(source, eolChar.charAt(0));
            brSource.setBlock(blockSize);
            // Parallel stacks: tree holds each matched LINE that declares CHILD elements, and
            // treeElem holds the XML element built for it at the same index. Entries are only
            // appended, never removed, so the parent search always prefers the most recent
            // candidate.
            ArrayList tree = new ArrayList();
            ArrayList treeElem = new ArrayList();
            XMLDoc xdoc = new XMLDoc("ROOT");
			String line = null;
			Element lastMap = null, mapLine = null;
            XMLElement currentElem = null;
            // 1-based line counter used only in trace messages; skipped lines still advance it.
            int l = 1;

			while((line = brSource.readLine()) != null) {
				if (replaceLineFrom != null && replaceLineTo != null) {
					//substitui caracteres indesejados...
					line = line.replaceAll(replaceLineFrom, replaceLineTo);
				}
                if (LOG.isTraceEnabled()) { LOG.trace("["+l+"] Line: " + line); }
                // Every line starts with the document root as its parent; the hierarchy search may
                // replace it.
                currentElem = xdoc.getRoot();
                mapLine = null;
                // Without a boundary, lines that no LINE matches are dropped silently. With a
                // boundary, the boundary line itself produces no element.
                if (boundary == null) {
                    mapLine = findMap(line, lastMap, alNodes, mapLines, edifact);
                    if (mapLine == null) { l++; continue; }
                } else {
                    if (line.equals(boundary)) { bound++; l++; continue; }
                    mapLine = (Element)mapLines.item(bound);
                }
                // Kept for the next findMap call, which checks this record's children first and
                // advances within its group.
                lastMap = mapLine;

                // Identified a line in text file, so build the xml accordingly
                // First get the identifier and create a new Child
                String identifier = mapLine.getAttribute(MAP_IDENTIFIER);
                String idNameAtt = mapLine.getAttribute("name");
                // The element tag is the LINE's name attribute, or its identifier when the name is
                // empty. CHILD texts refer to records by this same tag.
                String tagLine = "".equals(idNameAtt)?identifier:idNameAtt;
                if (LOG.isTraceEnabled()) { LOG.trace("["+l+"] Identified as:"+tagLine); }

                // Parses the hierarchy for finding the correct parent
                for (int i = tree.size()-1; i > -1 ; i--) {
                    Element mapTree = (Element)tree.get(i);
                    NodeList childs = mapTree.getElementsByTagName(MAP_CHILD);
                    boolean isChild = false;
                    for (int j = 0; j < childs.getLength(); j++) {
                        Element child = (Element)childs.item(j);
                        if (child.getFirstChild().getNodeValue().equals(tagLine)) { isChild = true; break; }
                    }
                    if (isChild) {
                        currentElem = (XMLElement)treeElem.get(i);
                        break;
                    }
                }

                // Add new element to hierarchy
                currentElem = currentElem.addElement(tagLine);

                // Now transverse all the fields available in map, to find field identifiers
                if (separator == null) { processPositioned(mapLine, identifier, line, currentElem, xmlSymbols, txtSymbols, boundary); }
                else { processSeparated(mapLine, identifier, line, currentElem, xmlSymbols, txtSymbols, boundary, separator); }

                // Only LINE elements that declare children are pushed, once per occurrence, so
                // records without children can never become parents.
                NodeList childs = mapLine.getElementsByTagName(MAP_CHILD);
                if (childs.getLength() > 0) {
                    tree.add(mapLine);
                    treeElem.add(currentElem);
                }
                l++;
            }

            if (includeMsg) {
                XMLElement root = xdoc.getRoot();
                // The captured bytes are decoded with ISO-8859-1, as NGStreamReader reads them.
                root.addElement("OriginalMessage").setText(fullMessage.toString(StandardCharsets.ISO_8859_1));
            }

            // The whole tree is serialized only after the last line, and target is closed here.
            target.write(xdoc.toByteArray());
            target.flush();
            target.close();
        } finally {
            // Only the capture buffer is closed; the source stream is left to the caller.
            if (fullMessage != null) { fullMessage.close(); }
        }
    }

    /**
     * Fields are cut from the line left to right at a running offset.
     */
    private void processPositioned(Element mapLine, String identifier, String line, XMLElement elem, DecimalFormatSymbols xmlSymbols, DecimalFormatSymbols txtSymbols, String boundary) throws IOException {
        XMLElement tag;
        NodeList fields = mapLine.getElementsByTagName(MAP_FIELD);
        String start = mapLine.getAttribute(MAP_START);
        int offset;
        // The identifier is skipped only when there is no boundary and start is absent or "1".
        // Because makeSequence writes start on every LINE that has an identifier, the absent case
        // only covers LINE elements without one. Example: identifier "H01" with start 1 and fields
        // of length 5 and "7,2" reads line[3,8) and then line[8,15).
        if (boundary == null && (!mapLine.hasAttribute(MAP_START) || "1".equals(start))) { // Line starts with the identifier
            offset = identifier.length();
        } else { offset = 0; }
        for (int i = 0; i < fields.getLength() ; i++) {
            Element field = (Element)fields.item(i);
            String fieldName = field.getAttribute(FIELD_NAME);
            String fieldLength = field.getAttribute(FIELD_LENGTH);
            String txtFormat = field.getAttribute(FIELD_TXT_FORMAT);
            String ngtid = field.getAttribute(FIELD_NGTID);
            String ngcid = field.getAttribute(FIELD_NGCID);
            int len = -1, dec = -1;
            // Without a length attribute the width is the txtFormat length, less one if it
            // contains 'v', so "999v99" gives 5. In that case dec stays -1 and the value goes
            // through format rather than the numeric path. A length attribute reads
            // "width[,decimals]".
            if ("".equals(fieldLength)) {
                len = txtFormat.length() - ((txtFormat.indexOf('v') > -1)?1:0);
            } else {
                StringTokenizer tokenizer = new StringTokenizer(fieldLength, ",");
                len = Integer.parseInt(tokenizer.nextToken());
                dec = tokenizer.hasMoreTokens()?Integer.parseInt(tokenizer.nextToken()):-1;
            }
            // An empty txtFormat with no length also gives a width of 0 and fails here.
            if (len < 1) throw new IOException(fieldName + ": Invalid length !");

            if (LOG.isTraceEnabled()) {
                LOG.trace("fieldName:"+fieldName);
                LOG.trace("fieldLength:"+fieldLength+" - length: "+len+" - decimals: "+dec + " - offset: "+offset);
            }

            // A field that starts past the end of the line becomes an empty element. A field cut
            // short by the line end is taken as far as the line goes.
            if (offset < line.length()) {
                String posValue = null;
                try {
                    posValue = line.substring(offset, Math.min(offset + len, line.length()));
                } catch (StringIndexOutOfBoundsException so) {
                    // The reported index is whatever follows the last colon of the exception
                    // message, or 0 when that is not a number.
                    String idNameAtt = mapLine.getAttribute("name");
                    String tagLine = "".equals(idNameAtt) ? mapLine.getAttribute(MAP_IDENTIFIER) : idNameAtt;
                    String msg = so.getMessage();
                    int idx = 0;
                    try {
                        idx = Integer.parseInt(msg.substring(msg.lastIndexOf(':') + 1).trim());
                    } catch (NumberFormatException nfe) { LOG.debug(nfe.getMessage()); }
                    throw new IOException("Positional Field '" + fieldName + "' from TCL line '" + tagLine + "' is not compliant with TCL (" + (idx) + ")", so);
                }

                // This occurs when a field doesn't contain any value
                if ("".equals(posValue.trim())) {
                    tag = elem.addElement(fieldName);
                    if (!"".equals(ngtid)) { tag.addAttribute(FIELD_NGTID, ngtid); }
                    if (!"".equals(ngcid)) { tag.addAttribute(FIELD_NGCID, ngcid); }
                } else {
                    // Spaces become zeros, the XML decimal separator is inserted len-dec
                    // characters from the start, and leading zeros are then stripped. Example with
                    // "7,2": "0012345" becomes "00123.45" and then "123.45"; "0000050" becomes
                    // "00000.50", then ".50", then "0.50".
                    if (dec > -1) { // Numeric field
                        char sep = xmlSymbols.getDecimalSeparator();
                        if (dec > 0) {
                            posValue = posValue.replaceAll("[ ]", "0");
                            if (LOG.isTraceEnabled()) { LOG.trace("posValue replaced:"+posValue); }
                            try {
                                posValue = posValue.substring(0, len-dec) + sep + posValue.substring(len-dec);
                                if (LOG.isTraceEnabled()) { LOG.trace("posValue with sep:"+posValue); }
                            } catch (StringIndexOutOfBoundsException so) {
                                String idNameAtt = mapLine.getAttribute("name");
                                String tagLine = "".equals(idNameAtt) ? mapLine.getAttribute(MAP_IDENTIFIER) : idNameAtt;
                                String msg = so.getMessage();
                                int idx = 0;
                                try {
                                    idx = Integer.parseInt(msg.substring(msg.lastIndexOf(':') + 1).trim());
                                } catch (NumberFormatException nfe) { LOG.debug(nfe.getMessage()); }
                                throw new IOException("Positional Field '" + fieldName + "' from TCL line '" + tagLine + "' is not compliant with TCL (" + (idx) + ")", so);
                            }
                        }
                        // With zero decimals only the leading zeros are removed, so "00042" gives
                        // "42". An all-zero value becomes empty and is turned back into "0" by the
                        // check below.
                        posValue = posValue.replaceFirst("^0*","");
                        if (posValue.length() == 0 || posValue.charAt(0) == sep) { posValue = '0' + posValue; }
                        if (LOG.isTraceEnabled()) { LOG.trace("posValue final:"+posValue); }
                    } else {
                        // Other fields are trimmed and converted from the field's txtFormat, using
                        // the text symbols, to its xmlFormat, using the XML symbols. When both
                        // formats are empty the trimmed text is kept.
                        posValue = format(field.getAttribute(FIELD_TXT_FORMAT), txtSymbols, posValue.trim(), field.getAttribute("xmlFormat"), xmlSymbols);
                        if (LOG.isTraceEnabled()) { LOG.trace("posValue formated:"+posValue); }
                    }
                    tag = elem.addElement(fieldName, posValue);
                    if (!"".equals(ngtid)) { tag.addAttribute(FIELD_NGTID, ngtid); }
                    if (!"".equals(ngcid)) { tag.addAttribute(FIELD_NGCID, ngcid); }
                }
            } else {
                tag = elem.addElement(fieldName);
                if (!"".equals(ngtid)) { tag.addAttribute(FIELD_NGTID, ngtid); }
                if (!"".equals(ngcid)) { tag.addAttribute(FIELD_NGCID, ngcid); }
            }
            // The offset advances by the full width even for empty or missing fields, which keeps
            // later fields aligned.
            offset += len;
		}
    }

    /**
     * Values and separators arrive as separate tokens, and each separator token chooses which
     * FIELD the following value belongs to.
     */
    private void processSeparated(Element mapLine, String identifier, String line, XMLElement elem, DecimalFormatSymbols xmlSymbols, DecimalFormatSymbols txtSymbols, String boundary, String separator) throws IOException {
        XMLElement tag;
        String thisSeparator = mapLine.getAttribute(MAP_SEPARATOR);
        // The delimiter set is every character of the root separator plus those of the LINE's own
        // separator attribute.
        VarStringTokenizer stLine = new VarStringTokenizer(line, separator + thisSeparator, true);
        String tokenValue;
        int cont;
        Element field;
        NodeList fields = mapLine.getElementsByTagName(MAP_FIELD);
        // With an identifier and no boundary, the first token is the identifier, and field stays
        // null until the first separator selects FIELD 0. Otherwise the first value belongs to
        // FIELD 0 and the separator search resumes at index 1.
        if (boundary == null && !"".equals(identifier)) { // Line starts with the identifier
            stLine.nextToken();   // skip the identifier token
            field = null; cont = 0;
        } else {
            field = (Element)fields.item(0);
            cont = 1;
        }
        String fieldSep = "";
        while (stLine.hasMoreTokens()) {
            tokenValue = stLine.nextToken();
            if (stLine.isDelimiter(tokenValue)) {
                // Advances past FIELD elements until one whose separator equals this delimiter; a
                // field's separator is its own attribute, or else the first root separator
                // character. Example with fields A('+'), B(':'), C('+'): "ID+a:b+c" fills A, B and
                // C, while "ID+a+c" skips B, which then gets no element. Running out of fields
                // leaves field null.
                do {
                    field = ((Element)fields.item(cont++));
                    if (field == null) { break; }
                    fieldSep = "".equals(field.getAttribute(MAP_SEPARATOR))?separator.substring(0,1):field.getAttribute(MAP_SEPARATOR);
                } while (!fieldSep.equals(tokenValue));
                continue;
            } else {
                // A value token that arrives when no FIELD is selected fails here.
                if (field == null) { throw new IOException("Field not found in line: "+line); }
                String fieldName = field.getAttribute(FIELD_NAME);
                String fieldLength = field.getAttribute(FIELD_LENGTH);
                String txtFormat = field.getAttribute(FIELD_TXT_FORMAT);
                String quote = field.getAttribute(FIELD_QUOTE);
                String ngtid = field.getAttribute(FIELD_NGTID);
                String ngcid = field.getAttribute(FIELD_NGCID);
                int len = -1, dec = -1;
                // Width and decimals follow the same "width[,decimals]" rule as in the positioned
                // parser, but here they only drive the numeric conversion, not where the value is
                // cut.
                if ("".equals(fieldLength)) {
                    len = txtFormat.length() - ((txtFormat.indexOf('v') > -1)?1:0);
                } else {
                    StringTokenizer tokenizer = new StringTokenizer(fieldLength, ",");
                    len = Integer.parseInt(tokenizer.nextToken());
                    dec = tokenizer.hasMoreTokens()?Integer.parseInt(tokenizer.nextToken()):-1;
                }

                if ("".equals(tokenValue.trim())) { // This occurs when a field doesn't contain any value
                    tag = elem.addElement(fieldName);
                    if (!"".equals(ngtid)) { tag.addAttribute(FIELD_NGTID, ngtid); }
                    if (!"".equals(ngcid)) { tag.addAttribute(FIELD_NGCID, ngcid); }
                } else {
                    if (len != -1) {
                        if (dec > -1) { // Numeric field
                            // Written with the XML decimal separator, as in the positional path.
                            char sep = xmlSymbols.getDecimalSeparator();
                            if (dec > 0) {
                                tokenValue = tokenValue.replaceAll("[ ]", "0");
                                // With "5,2", the token "12345" becomes "123", the separator, then
                                // "45". A token shorter than len-dec throws
                                // StringIndexOutOfBoundsException.
                                tokenValue = tokenValue.substring(0, len-dec) + sep + tokenValue.substring(len-dec);
                            }
                            tokenValue = tokenValue.replaceFirst("^0*","");
                            if (tokenValue.length() == 0 || tokenValue.charAt(0) == sep) { tokenValue = '0' + tokenValue; }
                        } else {
                            tokenValue = format(field.getAttribute(FIELD_TXT_FORMAT), txtSymbols, tokenValue, field.getAttribute("xmlFormat"), xmlSymbols);
                        }
                    }
                    // A quoted value may contain delimiters: mountToken appends the following
                    // tokens, delimiters included, until two quote characters are present, and the
                    // outer characters are then cut off. Example with quote '"': the tokens "\"a",
                    // "+" and "b\"" join to "\"a+b\"", which is stored as a+b.
                    if (!"".equals(quote)) { tokenValue = mountToken(tokenValue, quote, stLine, line); }
                    if (!"".equals(quote) && tokenValue.length() > 1 && tokenValue.substring(0,1).equals(quote)) { tokenValue = tokenValue.substring(1, tokenValue.length() - 1); }
                    tag = elem.addElement(fieldName, tokenValue);
                    if (!"".equals(ngtid)) { tag.addAttribute(FIELD_NGTID, ngtid); }
                    if (!"".equals(ngcid)) { tag.addAttribute(FIELD_NGCID, ngcid); }
                }
            }
        }
    }

    /**
     * Returns the token unchanged when it already holds two quote characters. Otherwise it keeps
     * appending tokens, and fails with IOException if the line runs out first. Only the first
     * character of quote is counted.
     */
    private String mountToken(String currentToken, String quote, VarStringTokenizer tokenizer, String line) throws IOException {
        StringBuffer completeToken = new StringBuffer(currentToken);
        int total = countChars(quote.charAt(0), completeToken);
        while(total < 2) {
            if (!tokenizer.hasMoreTokens()) { throw new IOException("Field not found in line: "+line); }
            completeToken.append(tokenizer.nextToken());
            total = countChars(quote.charAt(0), completeToken);
        }
        return completeToken.toString();
    }

    /**
     * Counts the occurrences of chr in str.
     */
    private int countChars(char chr, StringBuffer str) {
        int i = 0, count = 0;
        while (i < str.length()) {
            if (str.charAt(i) == chr) { count++; }
            i++;
        }
        return count;
    }

    /** Method XML2Txt
      * @param source
      * @param map
      * @return The byte stream conversion of the XML
      * @exception IOException propagated if something goes wrong
      * @Deprecated TCLProcessor::XML2Txt exposes character encoding. use instead TCLProcessor::XML2Txt(byte[], ...)
      */
    @Deprecated
    public String XML2Txt(String source, String map) throws IOException {
        // The source string is encoded, and the result decoded, with the platform default charset,
        // while the stream overload writes ISO-8859-1 bytes.
        ByteArrayInputStream bSource = new ByteArrayInputStream(source.getBytes());
        InputStream bMap = ClassLoader.getSystemResourceAsStream(map);
        ByteArrayOutputStream bTarget = new ByteArrayOutputStream();

        try {
            if (bMap == null) {
                throw new IOException("Map '" + map + "' was not found in classpath");
            }
            XML2Txt(bSource, bMap, bTarget);
        } finally {
            if (bSource != null) { bSource.close(); }
            if (bTarget != null) { bTarget.close(); }
            if (bMap != null) { bMap.close(); }
        }
        return bTarget.toString();
	}

    /** Method XML2Txt
      * @param source
      * @param map
      * @return The byte stream conversion of the XML
      * @exception IOException propagated if something goes wrong
      */
    public byte[] XML2Txt(byte[] source, String map) throws IOException {
        // Same flow as the string overload, but with bytes in and out, so no charset conversion
        // happens at this level.
        ByteArrayInputStream bSource = new ByteArrayInputStream(source);
        InputStream bMap = ClassLoader.getSystemResourceAsStream(map);
        ByteArrayOutputStream bTarget = new ByteArrayOutputStream();

        try {
            if (bMap == null) {
                throw new IOException("Map '" + map + "' was not found in classpath");
            }
            XML2Txt(bSource, bMap, bTarget);
        } finally {
            if (bSource != null) { bSource.close(); }
            if (bTarget != null) { bTarget.close(); }
            if (bMap != null) { bMap.close(); }
        }
        return bTarget.toByteArray();
	}

	/** Transform a XML file formated to TCL file.
      * @param source = InputStream with XML file
      * @param map = InputStream with map file
      * @param target = OutputStream with text file
      * @exception IOException
      */
    public void XML2Txt(InputStream source, InputStream map, OutputStream target) throws IOException {
        Document srcDoc = null, mapDoc = null;
        DecimalFormatSymbols txtSymbols = new DecimalFormatSymbols();
        DecimalFormatSymbols xmlSymbols = new DecimalFormatSymbols();
        // One parser instance reads both documents. The features set once apply to both parses,
        // and reset clears the first document before the map is read.
        DOMParser domParser = new DOMParser();
        ByteArrayOutputStream baos = null;
        PrintStream psTarget = null;

        try {
            try {
                domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                domParser.setFeature("http://xml.org/sax/features/validation", false);
                domParser.setFeature("http://apache.org/xml/features/validation/schema", false);
                domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) { throw new IOException(e.getMessage(), e); }
            try {
                domParser.parse(new InputSource(source));
                srcDoc = domParser.getDocument();
            } catch (Exception e) { throw new IOException("Error in source document" + e.getMessage(), e); }
            try {
                domParser.reset();
                domParser.parse(new InputSource(map));
                mapDoc = domParser.getDocument();
            } catch (Exception e) { throw new IOException("Error in map document" + e.getMessage(), e); }

            // Root attributes are read with the same rules as in Txt2XML. Here eol sets the
            // terminator written after each line.
            Element mapRoot = mapDoc.getDocumentElement();
            String separator = mapRoot.hasAttribute(MAP_SEPARATOR)?mapRoot.getAttribute(MAP_SEPARATOR):null;
            if (separator != null && separator.startsWith("\\")) { separator = String.valueOf((char)Integer.parseInt(separator.substring(1)));}
            String eolChar = mapRoot.getAttribute("eol");
            if (eolChar != null && eolChar.startsWith("\\")) { eolChar = String.valueOf((char)Integer.parseInt(eolChar.substring(1))); }
            int blockSize = mapRoot.hasAttribute(MAP_BLOCKSIZE)?Integer.parseInt(mapRoot.getAttribute(MAP_BLOCKSIZE)):0;
            String boundary = mapRoot.hasAttribute(MAP_BOUNDARY)?mapRoot.getAttribute(MAP_BOUNDARY):null;
            boolean edifact = mapRoot.hasAttribute("edifact")?mapRoot.getAttribute("edifact").equalsIgnoreCase("true"):false;

            xmlSymbols = setXMLSymbols(mapRoot.getAttribute("xmlLocale"), xmlSymbols);
            txtSymbols = setTXTSymbols(mapRoot.getAttribute("txtLocale"), txtSymbols);

            // bound counts the boundary lines written so far and, in boundary mode, selects the
            // LINE by index.
            int bound = 0;
            NodeList mapLines = mapRoot.getElementsByTagName("LINE");
            // Must run before rendering, since XML2TxtLine compares the _group and _sequence
            // attributes it writes.
            makeSequence(mapLines);

            baos = new ByteArrayOutputStream();
            // Lines are collected in memory first because the edifact and block passes rewrite the
            // whole text.
            psTarget = new PrintStream(baos);
            // Only direct children of the source root are top-level records, and non-element nodes
            // between them are skipped. Nested records are reached through CHILD declarations in
            // XML2TxtLine.
            NodeList srcLines = srcDoc.getDocumentElement().getChildNodes();
            Element lastElement = null, lastMap = null;
            for (int i = 0;i < srcLines.getLength(); i++) {
                Node srcLine = srcLines.item(i);
                if (srcLine.getNodeType() == Node.ELEMENT_NODE) {
                    Element srcElement = (Element)srcLine;
                    if (boundary != null) {
                        if (lastElement != null && !srcElement.getTagName().equals(lastElement.getTagName())) {
                            psTarget.println(boundary); bound++;
                        }
                        lastElement = srcElement;
                    }
                    // The returned LINE becomes lastMap for the next record, which is how repeated
                    // records step through a group. An unmatched record gets lastMap back
                    // unchanged.
                    lastMap = XML2TxtLine(srcElement, bound, psTarget, lastMap, mapLines, xmlSymbols, txtSymbols, boundary, separator, edifact, eolChar);
                }
            }

            // Closing flushes the PrintStream, so baos holds every line before it is read.
            psTarget.close();
            StringBuffer sBuilder = new StringBuffer();
            if (edifact) {
                // In edifact mode any run of colons right before a plus collapses into the plus,
                // so "A:B::+C" becomes "A:B+C".
                Pattern pattern = Pattern.compile("[:]+[+]");
		        Matcher matcher = pattern.matcher(baos.toString());
                sBuilder.append(matcher.replaceAll("+"));
            } else {
                sBuilder.append(baos.toString());
            }
            // A CRLF is inserted after every blockSize characters of the original text; the step
            // also counts the two characters already inserted. Example with blockSize 3: "ABCDEFG"
            // becomes "ABC\r\nDEF\r\nG", and no break is added after a final full block.
            if (blockSize > 0) {
                String blockStr = "\r\n";
                int blockLen = blockStr.length();
                for (int i = blockSize; i < sBuilder.length(); i+=blockSize+blockLen) { sBuilder.insert(i, blockStr); }
            }
            // Encodes with ISO-8859-1, the charset Txt2XML reads text in. The target is flushed but
            // not closed here, unlike Txt2XML, which closes its target.
            target.write(sBuilder.toString().getBytes(StandardCharsets.ISO_8859_1));
            target.flush();
        } finally {
            if (baos != null) { baos.close(); }
            if (psTarget != null) { psTarget.close(); }
        }
    }

    /**
     * Writes one record line for srcLine, then recursively the lines of its declared children. It
     * returns the LINE used, or lastMap when none matches. The line is built in a private buffer
     * first, so edifact trimming can remove trailing separators before anything reaches psTarget.
     */
    private Element XML2TxtLine(Element srcLine, int bound, PrintStream psTarget, Element lastMap, NodeList mapLines, DecimalFormatSymbols xmlSymbols, DecimalFormatSymbols txtSymbols, String boundary, String separator, boolean edifact, String eolChar) throws IOException {
        ByteArrayOutputStream baosBuffer = new ByteArrayOutputStream();
        PrintStream tempBuffer = new PrintStream(baosBuffer, true);
        ArrayList separators = new ArrayList();
        Element mapLine = null;

        try {
            // The first LINE in map order whose tag (name, else identifier) equals the element
            // name is taken.
            if (boundary == null) {
                for (int j = 0; j < mapLines.getLength(); j++) {
                    Element elem = (Element)mapLines.item(j);
                    String tagName = elem.getAttribute("name").equals("") ? elem.getAttribute(MAP_IDENTIFIER) : elem.getAttribute("name");
                    if (tagName.equals(srcLine.getTagName())) {
                        mapLine = (Element)mapLines.item(j);

                        // When the previous line belongs to the same group, take the
                        // next line of that group's sequence instead
                        if (lastMap != null && mapLine.getAttribute(MAP_GROUP).equals(lastMap.getAttribute(MAP_GROUP))) {
                            // Within that group, the first LINE in map order with a larger
                            // _sequence than the previous one wins. When none exists the first
                            // match is kept. So consecutive records of a two-LINE group use
                            // sequences 1 and 2, and a third falls back to 1.
                            for (int n = 0; n < mapLines.getLength(); n++) {
                                Element grpMap = (Element)mapLines.item(n);
                                if (grpMap.getAttribute(MAP_GROUP).equals(lastMap.getAttribute(MAP_GROUP)) && grpMap.getAttribute(MAP_SEQUENCE).compareTo(lastMap.getAttribute(MAP_SEQUENCE)) > 0) {
                                    mapLine = grpMap;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                // An element with no matching LINE is skipped together with its children, and the
                // previous LINE is handed back unchanged.
                if (mapLine == null) { return lastMap; }
            } else { mapLine = (Element)mapLines.item(bound); }

            String start = mapLine.getAttribute(MAP_START);
            String identifier = "";
            // makeSequence sets start to "1" when it was empty or not a number, so an identifier
            // is written unless another start was given. In separated files the identifier is
            // followed by the whole root separator string, whereas fields use only its first
            // character.
            if ("".equals(start) || "1".equals(start)) {
                identifier = mapLine.getAttribute(MAP_IDENTIFIER);
                tempBuffer.print(identifier);
                if (separator != null && !identifier.equals("")) { tempBuffer.print(separator); }
            }

            NodeList mapFields = mapLine.getElementsByTagName(MAP_FIELD);
            for (int j = 0; j < mapFields.getLength(); j++) {
                Element mapField = (Element)mapFields.item(j);
                // The value comes from the first direct child element with the field's name. A
                // missing element, or one with no child node, gives an empty string.
                Element srcField = getChildByName(srcLine, mapField.getAttribute(FIELD_NAME));
                String tagValue = "";

                if (srcField != null) {
                    Node nodeValue = srcField.getFirstChild();
                    if (nodeValue != null) { tagValue = nodeValue.getNodeValue(); }
                }

				String fieldLength = mapField.getAttribute(FIELD_LENGTH);
				String quote = mapField.getAttribute(FIELD_QUOTE);

				int len = -1, dec = -1;
                String fill = "";
				// Here length reads "width[,decimals[,fill]]", with fill defaulting to "0".
				// Positional files require it; separated files may omit it, which leaves len at -1
				// and sends the value through format.
				if ("".equals(fieldLength)) {
					if (separator == null) { throw new IOException("Field length obligatory to positional files. FIELD="+mapField.getAttribute(FIELD_NAME)); }
				} else {
	                StringTokenizer tokenizer = new StringTokenizer(fieldLength, ",");
					len = Integer.parseInt(tokenizer.nextToken());
					dec = tokenizer.hasMoreTokens()?Integer.parseInt(tokenizer.nextToken()):-1;
                    fill = tokenizer.hasMoreTokens()?tokenizer.nextToken():"0";
				}
                if (dec > -1) { // Numeric Field
                    // The XML value is split on the XML decimal separator. Example: "12.5" with
                    // "7,2" gives "00012" + "5" + "0" = "0001250". An empty numeric value becomes
                    // len fill characters through the else branch.
                    if (dec > 0 && !"".equals(tagValue)) {
                        StringTokenizer tokenizer = new StringTokenizer(tagValue, String.valueOf(xmlSymbols.getDecimalSeparator()));
                        String pInt = tokenizer.nextToken();
                        String pDec = tokenizer.hasMoreTokens()?tokenizer.nextToken():"";
                        // When the integer part is longer than len-dec the repeat count is
                        // negative and adds nothing, so the value is not shortened at this point.
                        tagValue = repeat(fill, (len-dec)-pInt.length()) + pInt + pDec + repeat("0", dec-pDec.length());
                    } else {
                        // With zero decimals the value is left-padded to the width, so "42" with
                        // "5,0" becomes "00042".
                        tagValue = repeat(fill, len-tagValue.length()) + tagValue;
                    }
                } else {
                    // Converts in the reverse direction of reading: from xmlFormat with the XML
                    // symbols to txtFormat with the text symbols.
                    tagValue = format(mapField.getAttribute("xmlFormat"), xmlSymbols, tagValue, mapField.getAttribute(FIELD_TXT_FORMAT), txtSymbols);
                }

                if (separator == null) { // Positional File
                    // Positional values are cut to the width or right-padded with spaces, so "AB"
                    // in width 5 gives "AB   ". A null is recorded for each field, so edifact
                    // trimming stops at positional entries.
                    tagValue = XMLUtil.toValidJava(tagValue);
                    int limit = Math.min(len, tagValue.length());
                    tempBuffer.print(tagValue.substring(0, limit));
                    for (int k = tagValue.length(); k < len; k++) { tempBuffer.print(" "); }
                    separators.add(null);
                } else { // separated file
                    // A separator is written after every field but the last, and its character is
                    // recorded so the edifact pass knows which trailing characters are separators.
                    String fieldSep = mapField.getAttribute(MAP_SEPARATOR).equals("")?separator.substring(0,1):mapField.getAttribute(MAP_SEPARATOR);
                    tagValue = XMLUtil.toValidJava(tagValue);
                    if ("".equals(quote)) { tempBuffer.print(tagValue); }
                    else { tempBuffer.print(quote + tagValue + quote); }
                    if (j != mapFields.getLength()-1) {
                        separators.add(new Character(fieldSep.charAt(0)));
                        tempBuffer.print(fieldSep);
                    }
                }
            }

            tempBuffer.close();
            StringBuilder sBuilder = new StringBuilder(baosBuffer.toString());
            // Removes trailing characters while each matches the recorded separator, walking
            // backwards and stopping at the first mismatch or positional entry. Example: fields
            // "a", "", "" with '+' give "ID+a++", which trims to "ID+a".
            if (edifact) {
                for (int i = separators.size()-1; i >= 0; i--) {
                    Character chr = (Character)separators.get(i);
                    if (chr == null || sBuilder.charAt(sBuilder.length()-1) != chr.charValue()) { break; }
                    else { sBuilder.deleteCharAt(sBuilder.length()-1); }
                }
            }

            psTarget.print(sBuilder.toString());
            // An empty eol writes the PrintStream line separator; otherwise the eol character is
            // written.
            if ("".equals(eolChar)) { psTarget.println(); }
            else { psTarget.print(eolChar); }

            // Children are written after their parent, grouped in CHILD declaration order rather
            // than source order, and each matching direct child element is rendered recursively.
            // lastChildMap starts fresh for every CHILD name, so group sequencing runs only within
            // those siblings.
            NodeList mapChilds = mapLine.getElementsByTagName(MAP_CHILD);
            for (int j = 0; j < mapChilds.getLength(); j++) {
                Element mapChild = (Element)mapChilds.item(j);
                NodeList srcChilds = srcLine.getChildNodes();

                String tagName = mapChild.getFirstChild().getNodeValue();
                Element lastChildMap = null;
                for (int k = 0; k < srcChilds.getLength(); k++) {
                    Node node = srcChilds.item(k);
                    if (tagName.equals(node.getNodeName())) { lastChildMap = XML2TxtLine((Element)node, bound, psTarget, lastChildMap, mapLines, xmlSymbols, txtSymbols, boundary, separator, edifact, eolChar); }
                }
            }
        } finally {
            baosBuffer.close();
            tempBuffer.close();
        }
        // Returning the LINE lets the caller pass it as lastMap for the next sibling.
        return mapLine;
    }

    /**
     * Only direct children are searched: the first element with that tag wins, and null means
     * there is none.
     */
    private Element getChildByName(Element element, String name) {
        Element result = null;

        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element)node;
                if (elem.getTagName().equals(name)) { result = elem; break; }
            }
        }
        return result;
    }

    /**
     * A zero or negative count gives an empty string.
     */
    private String repeat(String str, int times) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < times; i++) { sBuilder.append(str); }
        return sBuilder.toString();
    }

    /**
     * Returns data unchanged when both formats are empty or the data is empty. Every failure,
     * parse errors included, is rethrown as IOException.
     */
    private String format(String inputFormat, DecimalFormatSymbols inputSymbols, String data, String outputFormat, DecimalFormatSymbols outputSymbols) throws IOException {
        String result = data;
        if (("".equals(inputFormat) && "".equals(outputFormat)) || "".equals(data)) {
            result = data;
        } else {
            try {
                // The date branch needs both formats and an input pattern containing Y, M, D, H, m
                // or S. Both patterns go to SimpleDateFormat with the default locale, and
                // non-lenient parsing rejects out-of-range values instead of rolling them over.
                if (!"".equals(inputFormat) && !"".equals(outputFormat) && (inputFormat.indexOf('Y')>-1 || inputFormat.indexOf('M')>-1 || inputFormat.indexOf('D')>-1 || inputFormat.indexOf('H')>-1 || inputFormat.indexOf('m')>-1 || inputFormat.indexOf('S')>-1)) {
                    SimpleDateFormat inSdf = new SimpleDateFormat(inputFormat, Locale.getDefault());
                    inSdf.setLenient(false);
                    SimpleDateFormat outSdf = new SimpleDateFormat(outputFormat, Locale.getDefault());
                    Date date = inSdf.parse(data.trim());
                    result = outSdf.format(date);
                } else {
                    // Otherwise the value is treated as a number. With no input format it must
                    // parse as a Java double; with no output format Double.toString is used, so
                    // "12" comes out as "12.0". A date-like input format with an empty output
                    // format also lands in this branch.
                    double value = 0;
                    if ("".equals(inputFormat)) {
                        try { value = Double.parseDouble(data); }
                        catch (NumberFormatException nfe) {  throw new Exception("Could not parse as number: "+data, nfe); }
                    } else {
                        NGDecimalFormat inDF = new NGDecimalFormat(inputFormat, inputSymbols);
                        value = inDF.parse(data.trim()).doubleValue();
                    }
                    if ("".equals(outputFormat)) {
                        result = Double.toString(value);
                    } else {
                        NGDecimalFormat outDF = new NGDecimalFormat(outputFormat, outputSymbols);
                        result = outDF.format(value);
                    }
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns the LINE that a text line matches, or null, and rewrites alNodes for later calls.
     */
    private Element findMap(String txtLine, Element lastMap, ArrayList alNodes, NodeList mapLines, boolean edifact) {
        // Lines declared as children of the last map are checked first
        ArrayList alPriorityNodes = new ArrayList();
        // Each CHILD of the previous record is resolved to its LINE, which is taken out of alNodes
        // and reinserted at the front in CHILD order.
        if (lastMap != null) {
            NodeList temp = lastMap.getElementsByTagName(MAP_CHILD);
            for (int i = 0; i < temp.getLength(); i++) {
                Element elChild = (Element)temp.item(i);
                String tagLineTemp = elChild.getFirstChild().getNodeValue();
                for (int j = 0; j < mapLines.getLength(); j++) {
                    Element elem = (Element)mapLines.item(j);
                    String tagLine = "".equals(elem.getAttribute("name")) ? elem.getAttribute(MAP_IDENTIFIER) : elem.getAttribute("name");
                    if (tagLineTemp.equals(tagLine)) {
                        alPriorityNodes.add(elem);
                        alNodes.remove(elem);
                        break;
                    }
                }
            }
        }
        alNodes.addAll(0, alPriorityNodes);

        for (int m = 0; m < alNodes.size(); m++) {
            Element mapLine = (Element)alNodes.get(m);
            boolean match = false;
            String tempSuffix = "";
            // Every identifier, identifier2, identifier3 and so on must match case-sensitively at
            // its 1-based start, start2 and so on; makeSequence ensures those start attributes
            // exist. Example: identifier "H" at 1 with identifier2 "X" at 5 matches "H123X9". A
            // LINE without an identifier attribute never matches here.
            while (mapLine.hasAttribute(MAP_IDENTIFIER + tempSuffix)) {
                String ident = mapLine.getAttribute(MAP_IDENTIFIER + tempSuffix);
                int startPos = Integer.parseInt(mapLine.getAttribute(MAP_START + tempSuffix));
                if (txtLine.regionMatches(false, startPos-1, ident, 0, ident.length())) {
                    match = true;
                    // In edifact mode the first matching identifier decides, and the group
                    // sequencing below is skipped.
                    if (edifact) { return mapLine; }
                } else {
                    match = false;
                    break;
                }
                tempSuffix = "".equals(tempSuffix)?"2":String.valueOf((Integer.parseInt(tempSuffix) + 1));
            }
            // A repeat of the previous record's group steps to the first group member, in the
            // current alNodes order, with a larger _sequence. When none exists the matched LINE is
            // returned.
            if (match) {
                if (lastMap != null && mapLine.getAttribute(MAP_GROUP).equals(lastMap.getAttribute(MAP_GROUP))) {
                    for (int n = 0; n < alNodes.size(); n++) {
                        Element grpMap = (Element)alNodes.get(n);
                        if (grpMap.getAttribute(MAP_GROUP).equals(lastMap.getAttribute(MAP_GROUP)) && grpMap.getAttribute(MAP_SEQUENCE).compareTo(lastMap.getAttribute(MAP_SEQUENCE)) > 0) {
                            return grpMap;
                        }
                    }
                }
                return mapLine;
            }
        }
        return null;
    }

    /**
     * Gives each LINE a signature made of its identifiers and starts, such as "H1" for identifier
     * "H" with no start. Runs of consecutive LINE elements with the same signature form one group,
     * with sequences 1, 2 and so on. Only adjacent LINEs share a group, so signatures A, A, B, A
     * give groups 1, 1, 2, 3.
     */
    private void makeSequence(NodeList mapLines) {
        String lastID = "";
        int grpID = 0, seqID = 0;
        for (int m = 0; m < mapLines.getLength(); m++) {
            Element mapLine = (Element)mapLines.item(m);
            StringBuffer sbID = new StringBuffer();
            String tempSuffix = "";
            while (mapLine.hasAttribute(MAP_IDENTIFIER + tempSuffix)) {
                String ident = mapLine.getAttribute(MAP_IDENTIFIER + tempSuffix);
                sbID.append(ident);
                String start = mapLine.getAttribute(MAP_START + tempSuffix);
                // Empty or non-numeric starts are replaced with "1" and written back, so every
                // identifierN has a parseable startN for findMap.
                if ("".equals(start)) {
                    start = "1";
                } else {
                    try { Integer.parseInt(start); } catch (NumberFormatException nfe) { start = "1"; }
                }
                mapLine.setAttribute(MAP_START + tempSuffix, start);
                sbID.append(start);
                tempSuffix = "".equals(tempSuffix)?"2":String.valueOf((Integer.parseInt(tempSuffix) + 1));
            }
            // lastID starts empty, so leading LINE elements without identifiers continue group 0,
            // with sequences counting from 1.
            if (sbID.toString().equals(lastID)) {
                seqID++;
            } else {
                grpID++;
                seqID = 1;
            }
            mapLine.setAttribute(MAP_GROUP, String.valueOf(grpID));
            mapLine.setAttribute(MAP_SEQUENCE, String.valueOf(seqID));
            lastID = sbID.toString();
        }
    }
}
