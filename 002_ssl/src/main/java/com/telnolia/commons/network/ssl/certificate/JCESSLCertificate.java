/*
 * Supplies socket factories backed by provider-based keystores, sharing two process-wide caches
 * guarded by separate locks. getSSLProtocolSocketFactory first fetches or creates the keystore
 * cached under type, user and keystore password, then fetches or creates the factory cached under
 * type, user and certificate alias. The factory cache is emptied whenever the trusted CA certs
 * file's modification time changes, and also after reloadKeystore replaces a cached keystore, so
 * factories are rebuilt against current keys and trust.
 */
package com.telnolia.commons.network.ssl.certificate;

import com.telnolia.commons.network.ssl.KeyStoreSSLProtocolSocketFactory;
import com.telnolia.commons.security.CACertsManager;
import com.telnolia.commons.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCESSLCertificate extends AbstractSSLCertificate {

    private static final Logger LOG = LoggerFactory.getLogger(JCESSLCertificate.class);

    /**
     * Keyed by getKeystoreKey; within this class it is written only while KEYSTORE_LOCK is held.
     */
    public static final Map<String, KeyStore> KEYSTORE_CACHE = new HashMap<String, KeyStore>();
    /**
     * Keyed by getSocketFactoryKey; within this class it is read and written only while
     * PROTOCOL_LOCK is held.
     */
    public static final Map<String, KeyStoreSSLProtocolSocketFactory> PROTOCOL_CACHE = new HashMap<String, KeyStoreSSLProtocolSocketFactory>();
    private static final Lock PROTOCOL_LOCK = new ReentrantLock();
    private static final Lock KEYSTORE_LOCK = new ReentrantLock();
    /** Modification time of the trust store file that the cached factories were built from. */
    private static long trustStoreModified;

    private final transient String ksType;
    private final transient String ksPwd;
    private final transient String user;

    public JCESSLCertificate(final int sslPort, final String alias, final String pwd) {
        this(sslPort, alias, pwd, KeyStore.getDefaultType(), "");
    }

	public JCESSLCertificate(final int sslPort, final String alias, final String pwd, final String ksType,
			final String ksPwd) {
		this(sslPort, alias, pwd, null, ksType, ksPwd);
	}

    public JCESSLCertificate(final int sslPort, final String alias, final String pwd, final String user,
            final String ksType, final String ksPwd) {
        super(sslPort, alias, pwd);
        this.ksType = ksType;
        this.ksPwd = ksPwd;
        this.user = user;
        // Three specific keystore type names each register a matching security provider by class
        // name before any keystore of that type is created; every other type relies on providers
        // that are already registered.
        if ("KeyGuardianSSL".equals(ksType)) {
            SecurityUtils.addProvider("br.com.digisign.ssl.provider.KeyGuardianSSLProvider");
        } else if ("EhsmSSLProvider".equals(ksType)) {
            SecurityUtils.addProvider("br.com.digisign.provider.EhsmSSLProvider");
        } else if ("TAC".equals(ksType)) {
            SecurityUtils.addProvider("br.com.trueaccess.provider.netdfence.ND");
        }
    }

    @Override
    public SecureProtocolSocketFactory getSSLProtocolSocketFactory() throws IOException, GeneralSecurityException {
        final KeyStore keystore = this.getKeyStore();
        return this.getSocketFactory(keystore);
    }

    private KeyStoreSSLProtocolSocketFactory getSocketFactory(final KeyStore keystore) throws NoSuchAlgorithmException, CertificateException,
            IOException, KeyStoreException {
        KeyStoreSSLProtocolSocketFactory socketFactory = null;
        // The key ignores the keystore password, so certificates sharing type, user and alias
        // share one factory, and on a cache hit the keystore argument is not used at all.
        final String key = JCESSLCertificate.getSocketFactoryKey(this.ksType, this.user, this.getCertAlias());
        try {
            PROTOCOL_LOCK.lock();
            // A replaced trust store empties the cache, so factories are rebuilt with its certificates.
            final long modified = CACertsManager.getInstance().getTrustedCACertsFile().lastModified();
            if (modified != trustStoreModified) {
                JCESSLCertificate.PROTOCOL_CACHE.clear();
                trustStoreModified = modified;
            }
            if (JCESSLCertificate.PROTOCOL_CACHE.containsKey(key)) {
                socketFactory = JCESSLCertificate.PROTOCOL_CACHE.get(key);
            } else {
                // A new factory combines this keystore, its password and the trusted CA keystore,
                // and has the configured alias set before it is cached.
                socketFactory = new KeyStoreSSLProtocolSocketFactory(keystore, this.ksPwd, CACertsManager.getInstance().getTrustedCACertsKeyStore(), null);
                socketFactory.setCertAlias(this.getCertAlias());
                JCESSLCertificate.PROTOCOL_CACHE.put(key, socketFactory);
            }
        } finally {
            PROTOCOL_LOCK.unlock();
        }
        return socketFactory;
    }

    private KeyStore getKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keystore = null;
        // For example type "PKCS12", no user and password "s" give the key "PKCS12-null-s", since
        // string concatenation renders null as "null".
        final String key = JCESSLCertificate.getKeystoreKey(this.ksType, this.user, this.ksPwd);
        try {
            KEYSTORE_LOCK.lock();
            if (JCESSLCertificate.KEYSTORE_CACHE.containsKey(key)) {
                keystore = JCESSLCertificate.KEYSTORE_CACHE.get(key);
            } else {
                LOG.debug("Creating keystore: {}-{}", this.ksType, this.user);
                keystore = JCESSLCertificate.newKeyStore(this.ksType, this.user, this.ksPwd);
                JCESSLCertificate.KEYSTORE_CACHE.put(key, keystore);
            }
        } finally {
            KEYSTORE_LOCK.unlock();
        }
        return keystore;
    }

    /**
     * Creates and loads a keystore of the given type. For the provider named EhsmSSLProvider with
     * a non-empty user, the user name's bytes in the platform default charset are the load stream;
     * otherwise the stream is null. A null password is passed on as a null char array.
     */
    private static KeyStore newKeyStore(String ksType, String user, String pass) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {

        final KeyStore keystore = KeyStore.getInstance(ksType);
        ByteArrayInputStream bais = null;
        try {
            if ("EhsmSSLProvider".equals(keystore.getProvider().getName()) && user != null && !"".equals(user)) {
                bais = new ByteArrayInputStream(user.getBytes());
            }
            if (pass == null)
                keystore.load(bais, null);
            else
                keystore.load(bais, pass.toCharArray());
        } finally {
            IOUtils.closeQuietly(bais);
        }

        return keystore;
    }

    public String getKsPwd() {
        return this.ksPwd;
    }

    /**
     * Reads the cache without taking the lock and returns null when nothing is cached under the
     * key.
     */
    public static KeyStore getKeystoreFromCache(final String ksType, final String ksUser, final String ksPwd) {
        return JCESSLCertificate.KEYSTORE_CACHE.get(JCESSLCertificate.getKeystoreKey(ksType, ksUser, ksPwd));
    }

    /**
     * Replaces a keystore only when one is already cached under the same key, then empties the
     * factory cache so no cached factory keeps the old keystore. tryLock makes the call return
     * false instead of waiting when another thread holds the keystore lock; true means the entry
     * was replaced.
     */
    public static boolean reloadKeystore(final String type, final String user, final String pass) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {

        boolean result = false;
        final String key = JCESSLCertificate.getKeystoreKey(type, user, pass);
        LOG.debug("Reloading Keystore: {}-{}", type, user);
        if (JCESSLCertificate.KEYSTORE_CACHE.containsKey(key)) {
            if (KEYSTORE_LOCK.tryLock()) {
                try {
                    LOG.debug("Creating new Keystore: {}-{}", type, user);
                    final KeyStore keystore = JCESSLCertificate.newKeyStore(type, user, pass);
                    JCESSLCertificate.KEYSTORE_CACHE.put(key, keystore);
                    JCESSLCertificate.cleanProtocolCache();
                    result = true;
                } finally {
                    KEYSTORE_LOCK.unlock();
                }
            } else {
                LOG.debug("Reloading already running");
            }
        }
        return result;
    }

    private static void cleanProtocolCache() {
        try {
            PROTOCOL_LOCK.lock();
            JCESSLCertificate.PROTOCOL_CACHE.clear();
        } finally {
            PROTOCOL_LOCK.unlock();
        }
    }

    private static String getKeystoreKey(final String ksType, final String ksUser, final String ksPwd) {
        return ksType + "-" + ksUser + "-" + ksPwd;
    }

    /**
     * Uses the certificate alias where the keystore key uses the password, since the alias is what
     * each cached factory is configured with.
     */
    private static String getSocketFactoryKey(final String ksType, final String ksUser, final String certAlias) {
        return ksType + "-" + ksUser + "-" + certAlias;
    }

}
