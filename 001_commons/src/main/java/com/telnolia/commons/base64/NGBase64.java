package com.telnolia.commons.base64;

import java.nio.charset.Charset;

import com.migcomponents.migbase64.Base64;

/**
 * Base64 encoding and decoding helpers.
 * <p>
 * It provides methods based on the Java types <code>byte[]</code>,
 * <code>char[]</code> and <code>String</code>. Character data is converted
 * using UTF-8.
 * </p>
 * <p>
 * The <code>ToBinary</code> methods return a <code>byte[]</code> and the
 * <code>ToUTF8</code> methods return a <code>String</code>; the Java compiler
 * picks the overload from the parameter type.
 * </p>
 */
public final class NGBase64 {

    /**
     * Constructor not available.
     */
    private NGBase64() {
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * This operation encode a Binary object (byte[]) to Base64 in a 
     * Binary object (byte[]).
     * 
     * @param binaryData the object containing the object to encode
     * @return the encoded object
     * @see NGBase64
     */
    public static byte[] encodeToBinary(final byte[] binaryData) {
        return Base64.encodeToByte(binaryData, false);
    }

    /**
     * This operation encode a Character object(char[]) as UTF-8 encoding
     * to Base64 in a Binary object (byte[]).
     *
     * @param binaryData the object containing the object to encode
     * @return the encoded object
     */
    public static byte[] encodeToBinary(final char[] binaryData) {
        byte[] tmp = String.copyValueOf(binaryData).getBytes(UTF8);
        return Base64.encodeToByte(tmp, false);
    }
    
    /**
     * This operation encode a String object as UTF-8 encoding
     * to Base64 in a Binary object (byte).
     * 
     * @param str the object containing the object to encode
     * @return the encoded object
     */
    public static byte[] encodeToBinary(final String str) {
        return Base64.encodeToByte(str.getBytes(UTF8), false);
    }
    
    /**
     * This operation encode a Binary object (byte[]) to Base64 in a 
     * String object encoded in UTF-8.
     * 
     * @param binaryData the object containing the object to encode
     * @return the encoded object
     * @see NGBase64
     */
    public static String encodeToUTF8(final byte[] binaryData) {
        return Base64.encodeToString(binaryData, false);
    }
    
    /**
     * This operation encode a Character object (char[]) as UTF-8 encoding
     * to Base64 in a String object encoded in UTF-8.
     * 
     * @param binaryData the object containing the object to encode
     * @return the encoded object
     * @see NGBase64
     */
    public static String encodeToUTF8(final char[] binaryData) {
        byte[] tmp = String.copyValueOf(binaryData).getBytes(UTF8);
        return Base64.encodeToString(tmp, false);
    }
    
    /**
     * This operation encode a String object as UTF-8 encoding
     * to Base64 in a String object encoded in UTF-8.
     * 
     * @param str the object containing the object to encode
     * @return the encoded object
     */
    public static String encodeToUTF8(final String str) {
        return Base64.encodeToString(str.getBytes(UTF8), false);
    }
    
    /**
     * This method decode Base64 data into octets in a Binary object (byte[]).
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static byte[] decodeToBinary(final byte[] base64Data) {
        return Base64.decode(base64Data);
    }
    
    /**
     * This method decode Base64 data into octets in a Binary object (byte[]).
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static byte[] decodeToBinary(final char[] base64Data) {
        return Base64.decode(base64Data);
    }
    
    /**
     * This method decode Base64 data into octets in a Binary object (byte[]).
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static byte[] decodeToBinary(final String base64Data) {
        return Base64.decode(base64Data);
    }
    
    /**
     * This method decode Base64 data into octets in a String object encoded in UTF-8.
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static String decodeToUTF8(final byte[] base64Data) {
        return new String(Base64.decode(base64Data), UTF8);
    }
    
    /**
     * This method decode Base64 data into octets in a String object encoded in UTF-8.
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static String decodeToUTF8(final char[] base64Data) {
        return new String(Base64.decode(String.copyValueOf(base64Data)), UTF8);
    }
    
    /**
     * This method decode Base64 data into octets in a String object encoded in UTF-8.
     * 
     * @param base64Data the object containing the encoded object
     * @return the decoded object
     */
    public static String decodeToUTF8(final String base64Data) {
        return new String(Base64.decode(base64Data), UTF8);
    }
}
