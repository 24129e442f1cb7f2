/*
 * Drives each SSL certificate class through a real HTTPS GET against HttpsTestServer and checks
 * which client certificate subject the server saw. Trust comes from CACertsManager: a test defines
 * its own trustedcacerts under the server directory and registers either the server certificate or
 * an unrelated one, so the server is either trusted or not. The tests also check that built
 * protocols and socket factories are cached, and that they are rebuilt when the trust file's
 * modification time changes or a key store is reloaded. The manager and the system properties are
 * shared by the whole JVM, so each test that needs a particular trust file or key store property
 * sets it before use.
 */
package com.telnolia.commons.network.ssl.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telnolia.commons.network.ssl.AuthSSLInitializationError;
import com.telnolia.commons.network.ssl.HttpsTestServer;
import com.telnolia.commons.network.ssl.KeyStoreSSLProtocolSocketFactory;
import com.telnolia.commons.security.CACertsManager;
import com.telnolia.commons.security.SecurityUtils;

/**
 * Each certificate source makes a real HTTPS GET to a local server that requires a client
 * certificate and answers with its subject.
 */
public class SSLCertificateTest {

    private static final String PASSWORD = HttpsTestServer.PASSWORD;
    private static HttpsTestServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        server = HttpsTestServer.get();
        // The JVM's default trust, used where no trust store is passed
        System.setProperty("javax.net.ssl.trustStore", server.serverTrust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /** A trustedcacerts of its own, holding the server certificate when registered is true. */
    private static File trustedCacerts(String name, boolean registered) throws Exception {
        // A directory for each name keeps one test's trust file apart from another's.
        File file = new File(server.dir, name + "/trustedcacerts");
        file.getParentFile().mkdirs();
        CACertsManager.getInstance().defineTrustedCacerts(file.getPath());
        // When not registered, alice's certificate goes in instead, so the trust file exists but
        // does not hold the server certificate.
        CACertsManager.getInstance().registerCertificate(registered ? "localhost" : "other", 
                registered ? server.serverCertificate : HttpsTestServer.load(server.alice).getCertificate("alice"));
        return file;
    }

    @Test
    public void fileCertificateCallsThroughTheRegisteredServerCertificate() throws Exception {
        File trusted = trustedCacerts("file", true);
        // Alice's key comes from alice.p12, the store that holds only that key.
        FileSSLCertificate cert = new FileSSLCertificate(server.port, "alice", PASSWORD, server.alice.getPath());

        Protocol protocol = cert.getHttpsProtocol();
        assertEquals("CN=alice", server.subjectSeen(protocol));
        // A second call with nothing changed returns the cached protocol.
        assertSame(protocol, cert.getHttpsProtocol());

        // Moving the modification time forward by 2000 ms keeps the change visible even where file
        // times are stored coarsely, and makes the certificate rebuild its protocol.
        assertTrue(trusted.setLastModified(trusted.lastModified() + 2000));
        Protocol rebuilt = cert.getHttpsProtocol();
        assertNotSame(protocol, rebuilt);
        assertEquals("CN=alice", server.subjectSeen(rebuilt));
    }

    @Test
    public void serverCertificateNotRegisteredFailsTheCall() throws Exception {
        // The JVM default trust set in setUp holds the server certificate, yet the call fails, so
        // the certificate trusts the manager's file and not that default.
        trustedCacerts("unregistered", false);
        FileSSLCertificate cert = new FileSSLCertificate(server.port, "alice", PASSWORD, server.alice.getPath());
        try {
            server.subjectSeen(cert.getHttpsProtocol());
            fail("the server certificate is not trusted");
        } catch (IOException expected) {
            // A failed handshake, or the socket it closed
        }
    }

    @Test
    public void jceCertificateChoosesByAliasAndReloads() throws Exception {
        trustedCacerts("jce", true);
        // Points the ND property at clients.p12, which holds both keys, before the certificates
        // load their key store.
        System.setProperty(br.com.trueaccess.provider.netdfence.ND.KEYSTORE_PROPERTY, server.clients.getPath());
        JCESSLCertificate bob = new JCESSLCertificate(server.port, "bob", PASSWORD, "TAC", PASSWORD);
        JCESSLCertificate alice = new JCESSLCertificate(server.port, "alice", PASSWORD, "TAC", PASSWORD);

        // Each certificate sends the key its alias names, although both keys come from the same
        // store.
        assertEquals("CN=bob", server.subjectSeen(bob.getHttpsProtocol()));
        assertEquals("CN=alice", server.subjectSeen(alice.getHttpsProtocol()));
        Object cached = bob.getSSLProtocolSocketFactory();
        assertSame(cached, bob.getSSLProtocolSocketFactory());

        // reloadKeystore returns false when its second argument is "nobody".
        assertFalse(JCESSLCertificate.reloadKeystore("TAC", "nobody", PASSWORD));
        KeyStore before = JCESSLCertificate.getKeystoreFromCache("TAC", null, PASSWORD);
        // With null it returns true, after which the cache hands out a new KeyStore and bob's
        // cached factory is replaced.
        assertTrue(JCESSLCertificate.reloadKeystore("TAC", null, PASSWORD));
        assertNotSame(before, JCESSLCertificate.getKeystoreFromCache("TAC", null, PASSWORD));
        assertNotSame(cached, bob.getSSLProtocolSocketFactory());
        // A certificate built after the reload still connects with bob's key.
        assertEquals("CN=bob", server.subjectSeen(new JCESSLCertificate(server.port, "bob", PASSWORD, "TAC", PASSWORD).getHttpsProtocol()));
    }

    @Test
    public void jceCertificateTakesTheReplacedTrustStore() throws Exception {
        // The trust file starts without the server certificate.
        File trusted = trustedCacerts("jce-replaced", false);
        System.setProperty(br.com.trueaccess.provider.netdfence.ND.KEYSTORE_PROPERTY, server.clients.getPath());
        JCESSLCertificate alice = new JCESSLCertificate(server.port, "alice", PASSWORD, "TAC", PASSWORD);
        try {
            server.subjectSeen(alice.getHttpsProtocol());
            fail("the server certificate is not trusted yet");
        } catch (IOException expected) {
            // A failed handshake
        }
        // Registering into the same file and moving its time forward lets the existing alice
        // object rebuild its protocol and now trust the server.
        CACertsManager.getInstance().registerCertificate("localhost", server.serverCertificate);
        assertTrue(trusted.setLastModified(trusted.lastModified() + 2000));
        assertEquals("CN=alice", server.subjectSeen(alice.getHttpsProtocol()));

        // Without a key store type, a key store of the JVM's default type
        assertNotNull(new JCESSLCertificate(server.port, "alice", PASSWORD).getHttpsProtocol());
    }

    @Test
    public void pkcs11CertificateCallsThroughSoftHsm() throws Exception {
        File hsm = new File(server.dir, "softhsm");
        // SOFTHSM2_CONF must name a file this test may overwrite; the new contents point the token
        // directory under the server directory.
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        new File(hsm, "tokens").mkdirs();
        Files.write(conf.toPath(), ("directories.tokendir = " + hsm + "/tokens\nobjectstore.backend = file\n")
                .getBytes(StandardCharsets.UTF_8));
        // --free initialises the first free slot with a user PIN and security officer PIN of 1234;
        // run throws if the tool fails.
        HttpsTestServer.run("softhsm2-util", "--init-token", "--free", "--label", "telnolia", "--pin", "1234", "--so-pin", "1234");
        File p11 = new File(hsm, "pkcs11.cfg");
        Files.write(p11.toPath(), "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n"
                .getBytes(StandardCharsets.UTF_8));
        // configure returns a new provider instance for this config, which is then installed.
        Provider provider = Security.getProvider("SunPKCS11").configure(p11.getPath());
        Security.addProvider(provider);
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        // The PIN logs in, and with a null stream the token's own objects are loaded.
        token.load(null, "1234".toCharArray());
        KeyStore alice = HttpsTestServer.load(server.alice);
        // Alice's private key and chain are copied onto the token with a null password, since the
        // token is protected by its PIN.
        token.setKeyEntry("alice", alice.getKey("alice", PASSWORD.toCharArray()), null, alice.getCertificateChain("alice"));

        // Only the alias and the PIN are given; the key is found on the token, not in a file.
        PKCS11SSLCertificate cert = new PKCS11SSLCertificate(server.port, "alice", null, "1234");
        assertEquals("CN=alice", server.subjectSeen(cert.getHttpsProtocol()));
    }

    @Test
    public void trueAccessCertificateCallsThroughTheRegisteredProvider() throws Exception {
        // Installs the ND provider by class name; a second install in the same JVM is skipped, as
        // PasswordTest checks.
        SecurityUtils.addProvider("br.com.trueaccess.provider.netdfence.ND");
        // This time the property points at alice.p12, so only alice's key can be offered.
        System.setProperty(br.com.trueaccess.provider.netdfence.ND.KEYSTORE_PROPERTY, server.alice.getPath());
        TrueAccessSSLCertificate cert = new TrueAccessSSLCertificate(server.port, "alice", PASSWORD, "hsm", 3000, "user", PASSWORD);
        assertEquals("CN=alice", server.subjectSeen(cert.getHttpsProtocol()));
    }

    @Test(expected = AuthSSLInitializationError.class)
    public void keyStoreFactoryWithAnUnusableKeyStoreFails() throws Exception {
        // A PKCS12 KeyStore that was never loaded makes the key manager factory fail while the
        // context is built on the first createSocket. No provider name is given, so the
        // constructor does not load the store.
        new KeyStoreSSLProtocolSocketFactory(KeyStore.getInstance("PKCS12"), PASSWORD, null, null)
                .createSocket("localhost", server.port);
    }
}
