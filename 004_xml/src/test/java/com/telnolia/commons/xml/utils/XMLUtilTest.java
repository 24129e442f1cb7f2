/*
 * Checks the XMLUtil helpers against small inline documents. It covers parsing from strings and
 * from bytes in different encodings, path-based counting and lookup, inserting or replacing tags,
 * and serializing with or without the XML declaration. It also covers copying one element out of a
 * StAX stream and escaping text to and from XML entities. Each test builds its own input, so the
 * tests share no state and need no order.
 */
package com.telnolia.commons.xml.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.Test;
import org.w3c.dom.Document;

import com.telnolia.commons.xml.parser.XMLParser;

public class XMLUtilTest {

    @Test
    public void documentFromBytesGuessesTheCharset() throws Exception {
        String xml = "<Nota><Desc>Ação fiscal</Desc></Nota>";
        // The markup has no declaration naming an encoding. Getting the same text from UTF-8 and
        // ISO-8859-1 bytes means getDocument must detect the charset itself.
        assertEquals("Ação fiscal", XMLUtil.getDocument(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement().getTextContent());
        assertEquals("Ação fiscal", XMLUtil.getDocument(xml.getBytes(StandardCharsets.ISO_8859_1)).getDocumentElement().getTextContent());
        // A leading UTF-8 byte order mark must be skipped, not kept as text.
        byte[] bom = ("\uFEFF" + xml).getBytes(StandardCharsets.UTF_8);
        assertEquals("Ação fiscal", XMLUtil.getDocument(bom).getDocumentElement().getTextContent());
        String written = XMLUtil.toString(XMLUtil.getDocument(xml));
        assertTrue(written, written.contains("<Desc>Ação fiscal</Desc>"));
    }

    @Test
    public void tagsAreCountedFoundCreatedAndReplaced() throws Exception {
        Document doc = XMLUtil.getDocument("<Order x=\"1\"><Id>7</Id><Item>Pen</Item><Item>Ink</Item></Order>");
        assertEquals(2, XMLUtil.countTag(doc, "/Order/Item"));
        // A malformed expression gives a count of 0 rather than an exception.
        assertEquals(0, XMLUtil.countTag(doc, "/Order/["));
        assertEquals(2, XMLUtil.findNodes(doc, "//Item").getLength());
        assertEquals("Ink", XMLUtil.findNode(doc, "/Order/Item[2]").getTextContent());
        // The path has no leading slash, and the first matching Item, "Pen", is returned.
        assertEquals("Pen", XMLUtil.getInternalNodeValue("Order/Item", doc));
        assertEquals("1", XMLUtil.getAttribute(doc.getDocumentElement(), "x", "none"));

        // Note is absent, so it is created. The expected output shows it placed right after Id,
        // the sibling named here.
        XMLUtil.createOrReplaceTagInDocument(doc, "/Order/Note", "Id", "new");
        // Id exists, so only its text changes from "7" to "8", and no element moves.
        XMLUtil.createOrReplaceTagInDocument(doc, "/Order/Id", "Item", "8");
        assertEquals("<Order x=\"1\"><Id>8</Id><Note>new</Note><Item>Pen</Item><Item>Ink</Item></Order>",
                new String(XMLUtil.omitXMLDeclaration(XMLUtil.nodeToByteArray(doc))));
        assertEquals("<a><b>1</b></a>", new String(XMLUtil.omitXMLDeclaration("<?xml version=\"1.0\"?><a><b>1</b></a>")));
    }

    @Test
    public void tagIsExtractedFromAStaxStream() throws Exception {
        XMLEventReader reader = XMLInputFactory.newFactory().createXMLEventReader(
                new StringReader("<a><b k=\"1\"><c>2</c></b><d/></a>"));
        // The first nextTag reads <a>, and the second returns the start of <b>. extractTag then
        // copies from that start event through </b>, attribute included.
        reader.nextTag();
        XMLEvent b = reader.nextTag();
        assertEquals("<b k=\"1\"><c>2</c></b>", new String(XMLUtil.extractTag(reader, b), StandardCharsets.UTF_8));
        // The stream is left just past </b>, so the next tag read is <d>.
        assertEquals("d", reader.nextTag().asStartElement().getName().getLocalPart());
    }

    @Test
    public void textToAndFromValidXml() throws Exception {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;", XMLUtil.toValidXML("<a href=\"x\">&'"));
        // Only one level is decoded: "&amp;lt;" becomes "&lt;", not "<".
        assertEquals("&lt;<\"'&", XMLUtil.toValidJava("&amp;lt;&lt;&quot;&apos;&amp;"));
        // c is matched at any depth: one inside b and one directly under a gives 2.
        assertEquals(2, XMLUtil.getAllOccurrancesOf(XMLParser.parse("<a><b><c/></b><c/></a>").getRoot(), "c").size());
    }
}
