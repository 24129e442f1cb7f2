/*
 * Wraps the Apache Commons Codec Base64 class in static helpers that convert bytes, char arrays or
 * strings to Base64 and back. Text input is turned into UTF-8 bytes before encoding, and decoded
 * bytes are read as UTF-8 wherever a String result is returned. Each call builds its own codec
 * instance.
 */
package com.telnolia.commons.security;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public final class NGBase64 {
	/**
	 * A fixed UTF-8 charset keeps results independent of the platform's default encoding.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private NGBase64(){ }
	
	// Line length 0 keeps the encoded output on a single line
	private static Base64 newCodec() {
		return new Base64(0);
	}
	
	public static byte[] encodeToBinary(byte[] data) {
		return newCodec().encode(data);
	}
	
	public static byte[] encodeToBinary(char[] data) {
		// A character such as "é" becomes two UTF-8 bytes, C3 A9, which encode to "w6k=".
		byte[] aux = (String.copyValueOf(data)).getBytes(UTF8);
		return newCodec().encode(aux);
	}
	
	public static byte[] encodeToBinary(String data) {
		return newCodec().encode(data.getBytes(UTF8));
	}
	
	public static String encodeToUTF8(byte[] data) {
		// For example, the bytes 1, 2, 3 encode to "AQID".
		return newCodec().encodeToString(data);
	}
	
	public static String encodeToUTF8(char[] data) {
		byte[] aux = (String.copyValueOf(data)).getBytes(UTF8);
		return newCodec().encodeToString(aux);
	}
	
	public static String encodeToUTF8(String data) {
		return newCodec().encodeToString(data.getBytes(UTF8));
	}
	
	public static byte[] decodeToBinary(byte[] data) {
		return newCodec().decode(data);
	}
	
	public static byte[] decodeToBinary(char[] data) {
		return newCodec().decode(String.copyValueOf(data));
	}
	
	public static byte[] decodeToBinary(String data) {
		return newCodec().decode(data);
	}
	
	public static String decodeToUTF8(byte[] data) {
		// The String constructor replaces byte sequences that are not valid UTF-8 with replacement
		// characters instead of throwing.
		return new String(newCodec().decode(data), UTF8);
	}
	
	public static String decodeToUTF8(char[] data) {
		return new String(newCodec().decode(String.copyValueOf(data)), UTF8);
	}
	
	public static String decodeToUTF8(String data) {
		return new String(newCodec().decode(data), UTF8);
	}
}
