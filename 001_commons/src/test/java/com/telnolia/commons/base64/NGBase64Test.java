/*
 * Checks that the two NGBase64 classes, in this package and in the security package, give
 * identical Base64 for the same input in each of its String, char[] and byte[] forms. It also
 * checks that each class decodes its output back to the input. Text is encoded through UTF-8, and
 * binary output is the ASCII bytes of the Base64 text, so every form can be compared with every
 * other.
 */
package com.telnolia.commons.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NGBase64Test {

    /**
     * Three characters here take two UTF-8 bytes each, so the 18 characters become 21 bytes. Those
     * 21 bytes encode to 28 Base64 characters with no padding, as the expected value below shows.
     */
    private static final String TEXT = "Ação fiscal: nº 42";
    /**
     * Covers zero, both sign extremes, a newline and a plain value, so signed bytes must survive
     * the round trip; 6 bytes encode to 8 characters without padding.
     */
    private static final byte[] BYTES = {0, -1, 127, -128, 10, 64};

    @Test
    public void bothCodecsRoundTripAndAgree() {
        String encoded = NGBase64.encodeToUTF8(TEXT);
        assertEquals("QcOnw6NvIGZpc2NhbDogbsK6IDQy", encoded);
        // The class of the same name in the security package must agree with this one for each
        // input form.
        assertEquals(encoded, com.telnolia.commons.security.NGBase64.encodeToUTF8(TEXT));
        assertEquals(encoded, NGBase64.encodeToUTF8(TEXT.toCharArray()));
        assertEquals(encoded, com.telnolia.commons.security.NGBase64.encodeToUTF8(TEXT.toCharArray()));
        // Binary output equals the US-ASCII bytes of the text output.
        assertArrayEquals(encoded.getBytes(StandardCharsets.US_ASCII), NGBase64.encodeToBinary(TEXT));
        assertArrayEquals(NGBase64.encodeToBinary(TEXT.toCharArray()),
                com.telnolia.commons.security.NGBase64.encodeToBinary(TEXT));

        assertEquals(TEXT, NGBase64.decodeToUTF8(encoded));
        assertEquals(TEXT, NGBase64.decodeToUTF8(encoded.toCharArray()));
        assertEquals(TEXT, NGBase64.decodeToUTF8(encoded.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(TEXT, com.telnolia.commons.security.NGBase64.decodeToUTF8(encoded));
        assertEquals(TEXT, com.telnolia.commons.security.NGBase64.decodeToUTF8(encoded.toCharArray()));
        assertEquals(TEXT, com.telnolia.commons.security.NGBase64.decodeToUTF8(encoded.getBytes(StandardCharsets.US_ASCII)));

        byte[] binary = NGBase64.encodeToBinary(BYTES);
        assertArrayEquals(binary, com.telnolia.commons.security.NGBase64.encodeToBinary(BYTES));
        assertEquals(NGBase64.encodeToUTF8(BYTES), com.telnolia.commons.security.NGBase64.encodeToUTF8(BYTES));
        // Decoding from the byte, String and char[] forms must each restore the exact signed
        // bytes.
        assertArrayEquals(BYTES, NGBase64.decodeToBinary(binary));
        assertArrayEquals(BYTES, NGBase64.decodeToBinary(new String(binary, StandardCharsets.US_ASCII)));
        assertArrayEquals(BYTES, NGBase64.decodeToBinary(new String(binary, StandardCharsets.US_ASCII).toCharArray()));
        assertArrayEquals(BYTES, com.telnolia.commons.security.NGBase64.decodeToBinary(binary));
        assertArrayEquals(BYTES, com.telnolia.commons.security.NGBase64.decodeToBinary(new String(binary, StandardCharsets.US_ASCII)));
        assertArrayEquals(BYTES, com.telnolia.commons.security.NGBase64.decodeToBinary(new String(binary, StandardCharsets.US_ASCII).toCharArray()));
    }
}
