/*
 * Evaluates XPath expressions against DOM documents, either directly or embedded in text
 * templates. parseXPaths scans text for {expr} placeholders and replaces each with the text
 * content of the node that evalXPathAs selects. evalXPathAs compiles each expression with a fresh
 * XPath object and can resolve prefixes from a caller's map, while evalXPath returns the string
 * result.
 */
package com.telnolia.commons.xml.xpath;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class XPathUtils {

    private static final Logger LOG = LoggerFactory.getLogger(XPathUtils.class);

    private static final TransformerFactory TRANFORMER_FACTORY = TransformerFactory.newInstance();

    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    private XPathUtils() {
        /* Nothing to do here. */
    }

    public static String parseXPaths(String text, Document doc) throws XPathExpressionException {
        StringBuilder builder = new StringBuilder(text.length());

        int lastIndex = 0;
        int index = text.indexOf('{');
        while (index != -1) {
            int closeIndex = text.indexOf('}', index);
            // An unmatched '{' is rejected, and the message carries its index.
            if (closeIndex == -1) {
                throw new IllegalArgumentException("Syntax error: missing closing delimiter at " + index + ".");
            }
            String xpathExpr = text.substring(index + 1, closeIndex);

            builder.append(text.substring(lastIndex, index));
            // NODE yields the first matching node in document order, and null when nothing
            // matches.
            Node node = (Node) evalXPathAs(xpathExpr, doc, XPathConstants.NODE);
            if (node == null) {
                throw new IllegalArgumentException("Failed parsing XPath expression " + xpathExpr
                        + ": the expression returned no results.");
            }
            String content = node.getTextContent();
            // getTextContent gives null for document and doctype nodes; these insert nothing.
            if (content == null) {
                content = "";
            }
            builder.append(content);

            // Searching resumes after the closing brace, so a '}' outside any placeholder is
            // copied as plain text.
            lastIndex = closeIndex + 1;
            index = text.indexOf('{', lastIndex);
        }

        // Appends the tail after the last placeholder, which is the whole text if there were none.
        builder.append(text.substring(lastIndex));

        return builder.toString();
    }

    public static String evalXPath(String xpathExpr, Document doc) throws XPathExpressionException {
        XPathExpression expr = XPATH_FACTORY.newXPath().compile(xpathExpr);

        // Converts the result to a string, so a query that matches nothing yields an empty string
        // rather than an error.
        return expr.evaluate(doc);
    }

    public static Object evalXPathAs(String xpathExpr, Document doc, QName returnType)
            throws XPathExpressionException {
        // Without a map, prefixed names in the expression have no bindings.
        return evalXPathAs(xpathExpr, doc, returnType, null);
    }

    public static Object evalXPathAs(String xpathExpr, Document doc, QName returnType, final Map<String, String> nsMap)
            throws XPathExpressionException {

        // A new XPath per call keeps one call's namespace context out of the next.
        XPath xpath = XPATH_FACTORY.newXPath();
        if (nsMap != null && !nsMap.isEmpty()) {
            NamespaceContext nsContext = new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    // Get the namespace Uri from the supplied map and return
                    String result = "";
                    // A prefix missing from the map resolves to the empty string, which means no
                    // namespace.
                    if (nsMap.containsKey(prefix)) {
                        result = nsMap.get(prefix);
                    }
                    return result;
                }

                @Override
                public Iterator<String> getPrefixes(String val) {
                    return null;
                }

                @Override
                public String getPrefix(String uri) {
                    return null;
                }
            };
            xpath.setNamespaceContext(nsContext);
        }

        XPathExpression expr = xpath.compile(xpathExpr);

        return expr.evaluate(doc, returnType);
    }

}
