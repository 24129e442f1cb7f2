/*
 * Exercises the singleton CACertsManager against files on disk: the JDK's cacerts as the base, a
 * jssecacerts placed at the root of the test class path, and per-test trustedcacerts files under a
 * temporary directory. The tests check which file the manager resolves, registration into a new
 * trusted file, and migrate, which merges jssecacerts and a template into the trusted file.
 * Because the manager is one shared instance, each test calls defineTrustedCacerts with its own
 * path before relying on the result. The certificates used are taken by index from the JDK's
 * cacerts, so that store needs at least five entries.
 */
package com.telnolia.commons.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CACertsManagerTest {

    /**
     * JKS password used both to read the JDK's cacerts and for every store written here.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static File dir;
    private static File jssecacerts;
    private static KeyStore cacerts;

    /** The JDK has no jssecacerts here, so one is put on the class path before the manager starts. */
    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("cacerts").toFile();
        File jdkCacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        cacerts = load(jdkCacerts);
        jssecacerts = new File(new File(CACertsManagerTest.class.getResource("/").toURI()), "jssecacerts");
        // jssecacerts holds "mine" with certificate 1, and also the first JDK alias with the same
        // certificate cacerts has there, so migrate can be seen dropping an entry the base already
        // holds.
        String shared = Collections.list(cacerts.aliases()).get(0);
        store(jssecacerts, "mine", certificate(1), shared, cacerts.getCertificate(shared));
        // The base file is the JDK's own cacerts; both sides are canonicalised because java.home
        // may contain links or relative parts.
        assertEquals(jdkCacerts.getCanonicalFile(), CACertsManager.getInstance().getBaseCACertsFile().getCanonicalFile());
    }

    @Test
    public void registeredCertificatesAreFoundByPriority() throws Exception {
        CACertsManager manager = CACertsManager.getInstance();
        File trusted = new File(dir, "registered/trustedcacerts");
        trusted.getParentFile().mkdirs();
        manager.defineTrustedCacerts(trusted.getPath());
        // While the trusted file does not exist yet, the manager resolves jssecacerts instead.
        assertEquals(jssecacerts.getCanonicalFile(), manager.getCACertsFile().getCanonicalFile());

        // The new trustedcacerts keeps what jssecacerts had registered
        manager.registerCertificate("added", certificate(2));
        // Registering creates the trusted file; it is compared without canonicalising, so the path
        // returned must already equal the canonical one.
        assertEquals(trusted.getCanonicalFile(), manager.getCACertsFile());
        assertEquals(trusted.getCanonicalFile(), manager.getTrustedCACertsFile());
        KeyStore loaded = manager.getTrustedCACertsKeyStore();
        // Exactly these two aliases: the entry jssecacerts shares with the JDK's cacerts is not
        // carried over.
        assertEquals(new HashSet<>(Arrays.asList("mine", "added")), new HashSet<>(Collections.list(loaded.aliases())));
        assertEquals(certificate(1), loaded.getCertificate("mine"));
        assertEquals(certificate(2), loaded.getCertificate("added"));

        // The parent directory is never created, so the trusted file is missing and
        // getTrustedCACertsFile falls back to jssecacerts.
        File missing = new File(dir, "none/trustedcacerts");
        manager.defineTrustedCacerts(missing.getPath());
        assertEquals(jssecacerts.getCanonicalFile(), manager.getTrustedCACertsFile().getCanonicalFile());
        // With jssecacerts moved away, getCACertsFile drops to the base cacerts while
        // getTrustedCACertsFile returns the missing path itself; the finally block puts the file
        // back for the other tests.
        assertTrue(jssecacerts.renameTo(new File(dir, "jssecacerts.away")));
        try {
            assertEquals(manager.getBaseCACertsFile(), manager.getCACertsFile());
            assertEquals(missing.getCanonicalFile(), manager.getTrustedCACertsFile());
        } finally {
            assertTrue(new File(dir, "jssecacerts.away").renameTo(jssecacerts));
        }
    }

    @Test
    public void migrateMergesJssecacertsAndTemplateIntoTrustedcacerts() throws Exception {
        File cacertsFile = CACertsManager.getInstance().getBaseCACertsFile();
        // Captured to check that migrate leaves the JDK's cacerts unmodified.
        long cacertsModified = cacertsFile.lastModified();
        File trusted = new File(dir, "migrate/trustedcacerts");
        trusted.getParentFile().mkdirs();
        // The trusted file already holds "registered"; the template sits next to it under the
        // fixed name trustedcacerts.template.
        store(trusted, "registered", certificate(3));
        File template = new File(trusted.getParentFile(), "trustedcacerts.template");
        store(template, "fromtemplate", certificate(4));
        CACertsManager.getInstance().defineTrustedCacerts(trusted.getPath());

        CACertsManager.getInstance().migrate();

        KeyStore merged = load(trusted);
        // The alias jssecacerts shares with the JDK's cacerts is left out
        assertEquals(new HashSet<>(Arrays.asList("registered", "fromtemplate", "mine")),
                new HashSet<>(Collections.list(merged.aliases())));
        assertEquals(certificate(1), merged.getCertificate("mine"));
        // The merge consumes the template.
        assertFalse(template.exists());
        assertEquals(cacertsModified, cacertsFile.lastModified());
    }

    @Test
    public void migrateRenamesALoneTemplate() throws Exception {
        // Only a template exists here; migrate creates the trusted file, which also gains "mine"
        // from jssecacerts.
        File trusted = new File(dir, "template/trustedcacerts");
        trusted.getParentFile().mkdirs();
        File template = new File(trusted.getParentFile(), "trustedcacerts.template");
        store(template, "fromtemplate", certificate(4));
        CACertsManager.getInstance().defineTrustedCacerts(trusted.getPath());

        CACertsManager.getInstance().migrate();

        assertFalse(template.exists());
        assertEquals(new HashSet<>(Arrays.asList("fromtemplate", "mine")),
                new HashSet<>(Collections.list(load(trusted).aliases())));
    }

    /**
     * Index 0 is the alias shared with jssecacerts, so the tests use 1 to 4 for distinct
     * certificates. The order is the alias enumeration of the single cacerts KeyStore loaded in
     * setUp, so it is the same on every call.
     */
    private static Certificate certificate(int index) throws Exception {
        List<String> aliases = Collections.list(cacerts.aliases());
        return cacerts.getCertificate(aliases.get(index));
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("jks");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** Stores alias and certificate pairs in a new JKS file. */
    private static void store(File file, Object... entries) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("jks");
        // load(null, null) initialises an empty store, which setCertificateEntry requires.
        keyStore.load(null, null);
        // Entries are read as alias and certificate pairs; an odd count would index past the end
        // of the array.
        for (int i = 0; i < entries.length; i += 2) {
            keyStore.setCertificateEntry((String) entries[i], (Certificate) entries[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
    }
}
