package com.telnolia.commons.utils.string;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the charset of a message from its bytes.
 */
public class CharsetToolkit {

    private final byte[] buffer;

    public CharsetToolkit(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * A byte order mark gives its charset; otherwise bytes that decode as UTF-8 give "UTF-8", and
     * anything else "ISO-8859-1".
     */
    public String guessEncoding() {
        if (startsWith(0xEF, 0xBB, 0xBF)) {
            return "UTF-8";
        }
        if (startsWith(0xFF, 0xFE)) {
            return "UTF-16LE";
        }
        if (startsWith(0xFE, 0xFF)) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "ISO-8859-1";
        }
    }

    private boolean startsWith(int... bom) {
        if (buffer.length < bom.length) {
            return false;
        }
        for (int i = 0; i < bom.length; i++) {
            if ((buffer[i] & 0xff) != bom[i]) {
                return false;
            }
        }
        return true;
    }
}
