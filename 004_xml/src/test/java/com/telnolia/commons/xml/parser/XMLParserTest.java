/*
 * Parses one message with the SAX, StAX and full parsers and compares each written XMLDoc with the
 * expected text. The SAX and full parsers keep prefixes, comments and CDATA, while StAX keys
 * elements and attributes by local name. XMLParserHash flattens a tree into dotted keys.
 */
package com.telnolia.commons.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.xml.sax.SAXException;

import com.telnolia.commons.xml.model.XMLDoc;

public class XMLParserTest {

    private static final String MESSAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Msg xmlns:n=\"urn:n\" n:id=\"1\"><!--top--><Head><From>A &amp; B</From><To>Ção</To></Head>"
            + "text<Body><![CDATA[<raw>]]></Body>tail</Msg>";

    /**
     * The written form drops the namespace declaration and carries an ISO-8859-1 declaration,
     * while it keeps the prefixed attribute.
     */
    private static final String WRITTEN = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Msg n:id=\"1\"><!--top-->"
            + "<Head><From>A &amp; B</From><To>Ção</To></Head>text<Body><![CDATA[<raw>]]></Body>tail</Msg>";

    @Test
    public void saxParseKeepsAttributesCommentsCdataAndMixedText() throws Exception {
        XMLDoc doc = XMLParser.parse(MESSAGE);
        assertEquals(WRITTEN, doc.toString());
        assertEquals("A & B", doc.getRoot().getInternalNode("Head/From").getString());
        // Mixed text around the child elements is joined, so "text" and "tail" read back as
        // "texttail".
        assertEquals("texttail", doc.getRoot().getString());
        assertEquals("<raw>", doc.getRoot().get("Body").getText());
        assertEquals("1", doc.getRoot().getAttributeValue("n:id"));

        assertEquals(WRITTEN, XMLParser.parse(MESSAGE.getBytes(StandardCharsets.UTF_8)).toString());
        // With the flag set, the CDATA markers are not kept, and the content is written as it
        // stands.
        assertEquals(WRITTEN.replace("<![CDATA[<raw>]]>", "<raw>"),
                XMLParser.parse(new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.UTF_8)), true).toString());
        try {
            XMLParser.parse("<a><b></a>");
            fail("malformed");
        } catch (SAXException e) {
            // The error text starts with "FatalError:" followed by the position the parser reports
            // in brackets.
            assertTrue(e.getMessage(), e.getMessage().startsWith("FatalError: [1,9]"));
        }
    }

    @Test
    public void aMissingFileFailsWithItsOwnError() throws Exception {
        // Both the SAX and the full parser let FileNotFoundException through, with the file name
        // at the start of its message.
        for (Callable<XMLDoc> parse : Arrays.<Callable<XMLDoc>>asList(() -> XMLParser.parse(new File("missing.xml")),
                () -> XMLParserFull.parse(new File("missing.xml")))) {
            try {
                parse.call();
                fail("no such file");
            } catch (FileNotFoundException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("missing.xml"));
            }
        }
    }

    @Test
    public void staxParseBuildsTheTreeByLocalNames() throws Exception {
        // StAX drops prefixes, so n:Msg becomes Msg and n:id becomes id, and the CDATA content
        // becomes plain text.
        XMLDoc doc = XMLParser.staxParse("<n:Msg xmlns:n=\"urn:n\" n:id=\"1\"><Head><From><![CDATA[A]]></From><To/></Head>tail</n:Msg>");
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Msg id=\"1\"><Head><From>A</From><To/></Head>tail</Msg>",
                doc.toString());
        assertEquals("A", doc.getRoot().getInternalNode("Head/From").getString());
        // The encoding name "ISO8859-1", with no hyphen after ISO, is still accepted.
        assertEquals("Ção", XMLParser.staxParse("<?xml version=\"1.0\" encoding=\"ISO8859-1\"?><a>Ção</a>").getRoot().getString());
    }

    @Test
    public void fullParserEscapesEntitiesAndRestoresEscapedCdata() throws Exception {
        assertEquals(WRITTEN, XMLParserFull.parse(MESSAGE).toString());
        // The full parser turns an escaped CDATA opener and closer found in text back into a CDATA
        // section, while &quot; stays escaped on output.
        XMLDoc doc = XMLParserFull.parse("<a><b>&quot;q&quot;</b>x &lt;![CDATA[1 &amp; 2]]&gt; y</a>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a><b>&quot;q&quot;</b>x <![CDATA[1 & 2]]> y</a>",
                doc.toString());
        // getString returns the quotes unescaped.
        assertEquals("\"q\"", doc.getRoot().get("b").getString());
        // An escaped opener without its closer is kept as it is
        assertEquals("<a>some text &lt;![CDATA[x</a>", XMLParserFull.parse("<a>some text &lt;![CDATA[x</a>").getRoot().toString());
    }

    @Test
    public void hashFlattensIntoDottedKeys() throws Exception {
        // Keys join the element names below the root with dots, and an element that has children
        // or no text maps to "".
        XMLParserHash hash = new XMLParserHash(
                "<Msg><Id>9</Id><Head><From>A &amp; B</From><Route><To>C</To><Via/></Route></Head></Msg>".getBytes(StandardCharsets.UTF_8));
        hash.readMessage();
        Map<String, String> expected = new HashMap<>();
        expected.put("Head.From", "A & B");
        expected.put("Head.Route", "");
        expected.put("Head.Route.To", "C");
        expected.put("Head.Route.Via", "");
        // Id and Head sit directly under the root and are absent from the map; every key here
        // contains a dot.
        assertEquals(expected, hash.getContent());
    }
}
