/*
 * Tests PasswordManager's "@CRYPTO:" Base64 form, the salted digest of PasswordUtils, and
 * SecurityUtils.addProvider, which installs a JCA provider named by its class.
 */
package com.telnolia.commons.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.security.Provider;
import java.security.Security;

import org.junit.Test;

public class PasswordTest {

    @Test
    public void passwordsAreKeptAsCryptoBase64() {
        String encoded = PasswordManager.encodePassword("base64", "s3nh@");
        // The stored form is the prefix followed by the plain Base64 of the password.
        assertEquals("@CRYPTO:czNuaEA=", encoded);
        assertEquals("s3nh@", PasswordManager.decodePassword(PasswordManager.BASE64, encoded));
        // Without the prefix, or of another type, the value is left as it is
        assertEquals("czNuaEA=", PasswordManager.decodePassword(PasswordManager.BASE64, "czNuaEA="));
        assertEquals(encoded, PasswordManager.decodePassword("DES", encoded));
        // Encoding with a type other than Base64 returns the password unchanged.
        assertEquals("s3nh@", PasswordManager.encodePassword("DES", "s3nh@"));
        // A null password stays null rather than failing.
        assertNull(PasswordManager.encodePassword(PasswordManager.BASE64, null));
    }

    @Test
    public void digestIsSaltedSha1InBase64() {
        String digest = PasswordUtils.getDigestSHA("secret", "salt");
        // 28 characters is the Base64 length of a 20-byte digest: seven groups of four, the last
        // with one pad character.
        assertEquals(28, digest.length());
        assertEquals(digest, PasswordUtils.getDigestSHA("secret", "salt"));
        assertNotEquals(digest, PasswordUtils.getDigestSHA("secret", "pepper"));
        assertNotEquals(digest, PasswordUtils.getDigestSHA("other", "salt"));
    }

    /**
     * Security.getProvider finds it by the name passed to super, which is how the test checks that
     * it was installed.
     */
    public static class TestProvider extends Provider {
        private static final long serialVersionUID = 1L;

        public TestProvider() {
            super("TelnoLiaTest", "1.0", "test provider");
        }
    }

    @Test
    public void providerIsAddedOnceByClassName() {
        // Counts the providers so that a duplicate registration by the second call would show as
        // two added.
        int before = Security.getProviders().length;
        SecurityUtils.addProvider(TestProvider.class.getName());
        SecurityUtils.addProvider(TestProvider.class.getName());
        assertEquals(TestProvider.class, Security.getProvider("TelnoLiaTest").getClass());
        assertEquals(before + 1, Security.getProviders().length);

        // Not a provider, or no such class: logged and skipped
        SecurityUtils.addProvider("java.lang.String");
        SecurityUtils.addProvider("com.telnolia.NoSuchProvider");
        assertEquals(before + 1, Security.getProviders().length);
    }
}
