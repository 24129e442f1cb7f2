/*
 * Stand-in for the TrueAccess HSM and its JCE provider, a device this machine lacks (test scope
 * only; see README, stubs/). The key store type TAC serves the keys and certificates of a local
 * PKCS#12 file, named by the system property nd.keystore, opened with the password of the load.
 */
package br.com.trueaccess.provider.netdfence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class ND extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String KEYSTORE_PROPERTY = "nd.keystore";

    public ND() {
        super("ND", "1.0", "TrueAccess HSM stand-in");
        put("KeyStore.TAC", TACKeyStore.class.getName());
    }

    /**
     * Key store over the PKCS#12 file; the stream of a load is ignored, as a device has none.
     */
    public static class TACKeyStore extends KeyStoreSpi {

        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY))) {
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                pkcs12.load(in, password);
                store = pkcs12;
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The HSM key store is not written to a stream");
        }

        private interface StoreCall<T> {
            T call() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.call();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
