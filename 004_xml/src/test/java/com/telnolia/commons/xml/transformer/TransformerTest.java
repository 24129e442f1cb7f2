/*
 * Converts text messages to XML by a map file and back again, across positional, separated,
 * boundary, block and EDIFACT layouts. It also converts XML to XML by a stylesheet. toXmlAndBack
 * asserts that the way back gives the input again, so each layout test checks both directions at
 * once.
 */
package com.telnolia.commons.xml.transformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.telnolia.commons.xml.transformer.tcl.TCLTransformer;

public class TransformerTest {

    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    /**
     * One header line followed by three item lines of fixed-width fields, each ending in a
     * newline.
     */
    private static final String POSITIONAL = "01000123Ação & Co 00000125020240131\n0200001005\n0200002010\n0200003000\n";

    private final Transformer transformer = new Transformer();

    private String map(String name) throws Exception {
        // Maps are found under /transformer on the test classpath and passed on as file paths.
        return new File(getClass().getResource("/transformer/" + name).toURI()).getPath();
    }

    /** Text to XML by the map, and back, which must give the text again. */
    private String toXmlAndBack(String text, String map) throws Exception {
        // The text goes in as ISO-8859-1 bytes, and the XML comes out in the encoding its
        // declaration names.
        byte[] xml = transformer.transformerMessage(text.getBytes(StandardCharsets.ISO_8859_1),
                Transformer.TRANSFORMER_TXT_TO_XML, map(map));
        byte[] back = transformer.transformerMessage(xml, Transformer.TRANSFORMER_XML_TO_TXT, map(map));
        assertEquals(text, new String(back, StandardCharsets.ISO_8859_1));
        return new String(xml, StandardCharsets.ISO_8859_1);
    }

    /** The map's txtLocale is pt_BR: "12.50" goes back to text by the XML decimal separator. */
    @Test
    public void positionalTextToXmlAndBack() throws Exception {
        // Code keeps its leading zeros while Qty is written without them, and the Item elements
        // nest inside Header.
        assertEquals(DECLARATION + "<ROOT><Header><Number>000123</Number><Issuer>Ação &amp; Co</Issuer><Total>12.50</Total>"
                + "<Issued>2024-01-31</Issued><Item><Code>00001</Code><Qty>5</Qty></Item>"
                + "<Item><Code>00002</Code><Qty>10</Qty></Item><Item><Code>00003</Code><Qty>0</Qty></Item></Header></ROOT>", toXmlAndBack(POSITIONAL, "positional.xml"));
        byte[] xml = transformer.transformerMessage(POSITIONAL.getBytes(StandardCharsets.ISO_8859_1),
                Transformer.TRANSFORMER_TXT_TO_XML, map("positional.xml"));
        // TCLTransformer does the XML-to-text step on its own and gives the same text as the
        // Transformer call.
        assertEquals(POSITIONAL, new String(new TCLTransformer().transformerXmlToTxt(xml, map("positional.xml")),
                StandardCharsets.ISO_8859_1));
        // A blank line is skipped, and the lines after it are still read
        assertArrayEquals(xml, transformer.transformerMessage(POSITIONAL.replaceFirst("\n", "\n\n").getBytes(StandardCharsets.ISO_8859_1),
                Transformer.TRANSFORMER_TXT_TO_XML, map("positional.xml")));
        // A map path that does not exist gives null here instead of an exception.
        assertNull(new TCLTransformer().transformerXmlToTxt(xml, "missing.xml"));
    }

    @Test
    public void separatedWithQuotedEmptyAndFormattedFieldsKeepingTheOriginal() throws Exception {
        // The quoted field keeps its semicolon, the empty field gets no element, and the whole
        // input is kept in OriginalMessage as CDATA.
        String text = "H;42;\"Conceição; Filhos\";;Recife & Olinda;000001250;31012024\n";
        assertEquals(DECLARATION + "<ROOT><Header><Number>42</Number><Name>Conceição; Filhos</Name><City>Recife &amp; Olinda</City>"
                + "<Total>12.50</Total><Issued>2024-01-31</Issued></Header>"
                + "<OriginalMessage><![CDATA[" + text + "]]></OriginalMessage></ROOT>", toXmlAndBack(text, "separated.xml"));
    }

    @Test
    public void boundaryBlockAndEdifactLayouts() throws Exception {
        // A "--" line splits the head from the body.
        assertEquals(DECLARATION + "<ROOT><Head><Id>AB1</Id><Kind>XYZ</Kind></Head><Body><Text>hello</Text></Body></ROOT>",
                toXmlAndBack("AB1XYZ\n--\nhello\n", "boundary.xml"));
        // Blocks are split at "~", and a field may run across a CRLF, so "DE", CRLF, "F" gives
        // "DEF".
        assertEquals(DECLARATION + "<ROOT><A><X>ABC</X></A><B><Y>DEF</Y></B></ROOT>",
                toXmlAndBack("01ABC\r\n~02DE\r\nF~", "block.xml"));
        // In the EDIFACT layout "+" separates the elements and "'" ends the segment.
        assertEquals(DECLARATION + "<ROOT><UNH><Ref>1</Ref><Type>ORDERS</Type></UNH></ROOT>",
                toXmlAndBack("UNH+1+ORDERS'", "edifact.xml"));
    }

    @Test
    public void xmlToXmlByStylesheet() throws Exception {
        byte[] xml = transformer.transformerMessage(POSITIONAL.getBytes(StandardCharsets.ISO_8859_1),
                Transformer.TRANSFORMER_TXT_TO_XML, map("positional.xml"));
        // The stylesheet output comes back as UTF-8 text without a declaration.
        assertEquals("<Invoice number=\"000123\">Ação &amp; Co</Invoice>", new String(
                transformer.transformerMessage(xml, Transformer.TRANSFORMER_XML_TO_XML, map("rename.xsl")), StandardCharsets.UTF_8));
        try {
            // A stylesheet path that does not exist surfaces as an exception whose message starts
            // with a fixed prefix.
            transformer.transformerMessage(xml, Transformer.TRANSFORMER_XML_TO_XML, "missing.xsl");
            fail("no stylesheet");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Erro ao transformar mensagem: "));
        }
    }
}
