package com.telnolia.commons.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password utility functions.
 */
public final class PasswordUtils {

    private PasswordUtils() {}

    private static final Logger LOG = LoggerFactory.getLogger(PasswordUtils.class);

    /**
     * Generates an encoded SHA-1 digest from a password using the given salt.
     * 
     * The hash value is encoded as a BASE64 string.
     * 
     * @param password given password
     * @param saltPhrase given salt
     * @return encoded HASH
     */
    public static String getDigestSHA(String password, String saltPhrase) {
        String digest = null;

        try {
            /* Message digest based on SHA-1 algorithm */
            MessageDigest msgDig = MessageDigest.getInstance("SHA");

            // Create the salt (binary digest the phrase provided)
            msgDig.update(saltPhrase.getBytes());
            byte[] salt = msgDig.digest();

            // Create the message hash (binary digest of password and salt)
            msgDig.reset();
            msgDig.update(password.getBytes());
            msgDig.update(salt);
            byte[] raw = msgDig.digest();

            // Represent the SHA-1 hash of combined password and salt using
            // Base64 encoding.
            digest = NGBase64.encodeToUTF8(raw);

        } catch (NoSuchAlgorithmException e) {
            LOG.error(e.getMessage(), e);
        }

        return digest;
    }
}
