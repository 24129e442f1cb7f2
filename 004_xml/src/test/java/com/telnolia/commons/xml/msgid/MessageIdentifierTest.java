/*
 * Checks MessageIdentifier, which pulls an identifying value out of a message according to a
 * standard read from a named resource. Standards cover text lines and fields, regular expressions,
 * StAX paths to element names, values and attributes, and XPath with a value map. A null result
 * means nothing matched.
 */
package com.telnolia.commons.xml.msgid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MessageIdentifierTest {

    private static final String NFE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<n:NFe xmlns:n=\"urn:nfe\"><Ide><Number>123</Number></Ide><Dest cnpj=\"99\">Ação</Dest></n:NFe>";

    private final MessageIdentifier identifier = new MessageIdentifier();

    @Test
    public void telnoliaIdentificationsUseTheShippedStandards() {
        String message = "<TelnoLia><Origin>ACME</Origin><Receiver>BETA</Receiver><DocType>NFE</DocType>"
                + "<DocIdentifier>000123</DocIdentifier></TelnoLia>";
        // The four values come back in the order of Origin, Receiver, DocType and DocIdentifier.
        assertArrayEquals(new String[] {"ACME", "BETA", "NFE", "000123"}, identifier.getTelnoliaIdentifications(message));
    }

    @Test
    public void txtByLineSeparatorPositionAndRegexp() throws Exception {
        assertEquals("2", identifier.getIdentification("msgid/TXT_Line", "H;ACME\nI;;PEN;2\n"));
        assertEquals("PEN", identifier.getIdentification("msgid/txt_match", "H|ACME|I-PEN-X|"));
        // With no text after "I-" the pattern finds nothing, so the result is null.
        assertNull(identifier.getIdentification("msgid/txt_match", "H|I-|"));
        // GROUP n takes group n-1, the last capturing group included
        assertEquals("NFE", identifier.getIdentification("msgid/txt_regexp", "x Number=42;Type=NFE y"));
    }

    @Test
    public void xmlByStaxPath() throws Exception {
        assertEquals("n:NFe", identifier.getIdentification("msgid/xml_name", NFE));
        assertEquals("123", identifier.getIdentification("msgid/xml_value", NFE));
        // CDATA content comes back with its markers removed and its characters unescaped.
        assertEquals("1 & <2>", identifier.getIdentification("msgid/xml_value", NFE.replace("123", "<![CDATA[1 & <2>]]>")));
        // The standard may also come as a stream and the message as bytes; here the declaration
        // names ISO-8859-1, and the bytes are encoded to match.
        assertEquals("99", identifier.getIdentification(getClass().getResourceAsStream("/msgid/xml_attr.std"),
                NFE.replace("UTF-8", "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1)));
        // Text that is not XML gives null rather than an exception.
        assertNull(identifier.getIdentification("msgid/xml_attr", "not xml at all"));
    }

    @Test
    public void xpathWithMapFromTo() throws Exception {
        // The returned text comes from the standard's map rather than straight from the message,
        // and a case the map does not cover gives null.
        assertEquals("two items", identifier.getIdentification("msgid/xpath_map", "<Msg><Sender>ACME</Sender><Item/><Item/></Msg>"));
        assertEquals("Other Ltd", identifier.getIdentification("msgid/xpath_map", "<Msg><Sender>OTHER</Sender></Msg>"));
        assertNull(identifier.getIdentification("msgid/xpath_map", "<Msg><Sender>ACME</Sender></Msg>"));
        try {
            // A standard name with no resource behind it fails with the message "STD FILE NOT
            // FOUND".
            identifier.getIdentification("msgid/missing", "<Msg/>");
            fail("no such standard");
        } catch (Exception expected) {
            assertEquals("STD FILE NOT FOUND", expected.getMessage());
        }
    }
}
