/*
 * Validates small Nota documents against a schema from the test resources. validate returns
 * whether the document passes, and getErrors holds the messages the validator collected.
 */
package com.telnolia.commons.xml.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLSchemaValidatorTest {

    /**
     * Wraps the content in a Nota root in namespace urn:nota and encodes it as UTF-8.
     */
    private static byte[] nota(String content) {
        return ("<Nota xmlns=\"urn:nota\">" + content + "</Nota>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void validatesAgainstTheSchemaToleratingOnlyAMissingSignature() throws Exception {
        String schema = new File(getClass().getResource("/nota.xsd").toURI()).getPath();
        XMLSchemaValidator validator = new XMLSchemaValidator();

        assertTrue(validator.validate(nota("<Numero>1</Numero><Signature>s</Signature>"), schema));
        assertTrue(validator.getErrors().isEmpty());

        // A missing Signature still passes but leaves one error message.
        assertTrue(validator.validate(nota("<Numero>1</Numero>"), schema));
        assertEquals(1, validator.getErrors().size());

        // Failures are recorded with the "[ERROR] " prefix.
        assertFalse(validator.validate(nota("<Numero>x</Numero>"), schema));
        assertTrue(validator.getErrors().get(0), validator.getErrors().get(0).startsWith("[ERROR] "));

        // An extra element and an unclosed Signature both fail, so only the missing Signature is
        // tolerated.
        assertFalse(validator.validate(nota("<Numero>1</Numero><Signature>s</Signature><Extra/>"), schema));
        assertFalse(validator.validate(nota("<Numero>1</Numero><Signature>"), schema));
        // A schema path that does not exist gives false rather than an exception.
        assertFalse(new XMLSchemaValidator().validate(nota(""), schema + ".missing"));
    }
}
