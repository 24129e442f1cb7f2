/*
 * Exercises the DOM loading, writing and XPath helpers on one namespaced order document and one
 * plain one. The first test round-trips the document through string and byte output, with and
 * without the XML declaration, and reads it back through a StAX reader. The second evaluates XPath
 * with and without a prefix map and fills {xpath} placeholders in a template. It also borrows a
 * compiled expression from the shared keyed pool.
 */
package com.telnolia.commons.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.commons.pool.KeyedObjectPool;
import org.junit.Test;
import org.w3c.dom.Document;

import com.telnolia.commons.xml.xpath.XPathExpressionPool;
import com.telnolia.commons.xml.xpath.XPathUtils;

public class DOMUtilsTest {

    private static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<n:Order xmlns:n=\"urn:o\"><n:Id>7</n:Id><n:Item q=\"2\">Pen</n:Item><n:Item q=\"3\">Tinta</n:Item></n:Order>";
    /**
     * BODY is ORDER without its declaration, taking everything after the first "?>".
     */
    private static final String BODY = ORDER.substring(ORDER.indexOf("?>") + 2);

    @Test
    public void loadWriteAndDropTheDeclaration() throws Exception {
        Document doc = DOMUtils.loadXMLFrom(ORDER, true);
        // The writer adds standalone="no" to the declaration, so the expected text differs from
        // ORDER itself.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" + BODY, DOMUtils.xmlToString(doc));
        assertEquals(BODY, DOMUtils.xmlToString(doc, true));
        assertEquals(DOMUtils.xmlToString(doc), new String(DOMUtils.xmlToByteArray(doc, "UTF-8"), StandardCharsets.UTF_8));
        // Bytes are written in the requested encoding, and the written declaration names that
        // encoding.
        byte[] latin = DOMUtils.xmlToByteArray(DOMUtils.loadXMLFrom("<a>Ação</a>", false), "ISO-8859-1");
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><a>Ação</a>",
                new String(latin, StandardCharsets.ISO_8859_1));
        // The element's text may start with a declaration; the regex strips it and any whitespace
        // after it before comparing.
        assertEquals(BODY, DOMUtils.toString(doc.getDocumentElement()).replaceFirst("^<\\?xml[^>]*>\\s*", ""));
        assertEquals(BODY, new String(DOMUtils.removeXmlDeclaration(ORDER.getBytes(StandardCharsets.UTF_8), "UTF-8"),
                StandardCharsets.UTF_8));
        // Lookup is by the prefixed tag name "n:Item", and index 1 is the second item.
        assertEquals("Tinta", DOMUtils.loadXMLFrom(ORDER.getBytes(StandardCharsets.UTF_8), false)
                .getElementsByTagName("n:Item").item(1).getTextContent());

        // The first nextTag reaches the root start element, and the second reaches n:Id, whose
        // namespace URI is urn:o.
        XMLEventReader reader = DOMUtils.createStAXReader(ORDER.getBytes(StandardCharsets.UTF_8), "UTF-8");
        assertEquals("Order", reader.nextTag().asStartElement().getName().getLocalPart());
        assertEquals("urn:o", reader.nextTag().asStartElement().getName().getNamespaceURI());
    }

    @Test
    public void xpathEvaluationSubstitutionAndNamespaces() throws Exception {
        Document doc = DOMUtils.loadXMLFrom(ORDER, true);
        Map<String, String> ns = Collections.singletonMap("o", "urn:o");
        // The prefix "o" in the XPath is bound through the map to urn:o, the same URI the document
        // binds to "n".
        assertEquals(2.0, DOMUtils.evalXPathAs("count(/o:Order/o:Item)", doc, XPathConstants.NUMBER, ns));
        assertEquals("3", XPathUtils.evalXPathAs("/o:Order/o:Item[2]/@q", doc, XPathConstants.STRING, ns));
        // Without the prefix map, the prefixed path matches nothing, and the string result is
        // empty rather than an error.
        assertEquals("", DOMUtils.evalXPathAs("/o:Order/o:Id", doc, XPathConstants.STRING));

        Document plain = DOMUtils.loadXMLFrom("<Order><Id>7</Id><Item>Pen</Item><Item>Ink</Item></Order>", false);
        // Each placeholder takes the string value of its XPath, which for the two Item nodes is
        // the first one, "Pen".
        assertEquals("Order 7: Pen", DOMUtils.parseXPaths("Order {/Order/Id}: {/Order/Item}", plain));
        assertEquals("Order 7: Pen", XPathUtils.parseXPaths("Order {/Order/Id}: {/Order/Item}", plain));
        assertEquals("Pen", DOMUtils.evalXPath("/Order/Item", plain));
        assertEquals("2", XPathUtils.evalXPath("count(//Item)", plain));
        // A path with no match and a text with an unclosed brace both throw
        // IllegalArgumentException; the message checked depends on whether the text ends with "}".
        for (String text : new String[] {"{/Order/Missing}", "{/Order/Id"}) {
            try {
                DOMUtils.parseXPaths(text, plain);
                fail(text);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains(text.endsWith("}") ? "returned no results" : "missing closing"));
            }
        }

        // The pool is keyed by XPath text, and an expression returned under a key is the one
        // handed out on the next borrow of that key.
        KeyedObjectPool pool = XPathExpressionPool.getPool();
        XPathExpression expression = (XPathExpression) pool.borrowObject("/Order/Item[2]");
        assertEquals("Ink", expression.evaluate(plain));
        pool.returnObject("/Order/Item[2]", expression);
        assertEquals(expression, pool.borrowObject("/Order/Item[2]"));
    }
}
