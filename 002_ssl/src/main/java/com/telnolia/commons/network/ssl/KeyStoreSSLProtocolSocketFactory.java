/*
 * Gives commons-httpclient TLS sockets whose SSLContext is built once, lazily and under a lock,
 * from the key store, its password, the trust store and the certificate alias. Each createSocket
 * overload asks getSSLContext for the context and delegates to its socket factory. A failed build
 * raises AuthSSLInitializationError and leaves the context unset, so the next call tries again.
 * setCertAlias only takes effect before the first socket is made, because the alias is read only
 * while the context is built.
 */
package com.telnolia.commons.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket factory over a JCE key store. The client certificate is the one the cert alias names
 * when it is set; trust comes from the given trust store, or from the JVM defaults when it is
 * null. The SSL context is built on first use.
 */
public class KeyStoreSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private static final Logger LOG = LoggerFactory.getLogger(KeyStoreSSLProtocolSocketFactory.class);

	private final transient KeyStore keyStore;
	private final transient String keyStorePassword;
	private final transient KeyStore trustStore;
	/**
	 * Read once, when the context is first built; a null value is passed on to the wrapper as it
	 * is.
	 */
	private transient String certAlias;
	private transient SSLContext sslContext;

	/**
	 * When a provider name is given, the key store is loaded here with the password, which for a
	 * HSM is the log-in.
	 */
	public KeyStoreSSLProtocolSocketFactory(KeyStore keyStore, String keyStorePassword, KeyStore trustStore, String providerName)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
		this.trustStore = trustStore;
		// providerName is only logged; the key store passed in must already belong to that
		// provider. A null stream makes the provider load its own store, and keyStorePassword must
		// not be null on this path because toCharArray is called on it.
		if (providerName != null) {
			LOG.debug("Loading key store of provider " + providerName);
			keyStore.load(null, keyStorePassword.toCharArray());
		}
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	private synchronized SSLContext getSSLContext() {
		if (this.sslContext == null) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// A null password is passed on to the key manager factory as null.
				kmf.init(this.keyStore, this.keyStorePassword == null ? null : this.keyStorePassword.toCharArray());
				KeyManager[] keyManagers = kmf.getKeyManagers();
				// Each X509KeyManager is replaced in the same array slot by a wrapper carrying
				// certAlias; other key managers are kept as they are.
				for (int i = 0; i < keyManagers.length; i++) {
					if (keyManagers[i] instanceof X509KeyManager) {
						keyManagers[i] = new X509KeyManagerWrapper((X509KeyManager) keyManagers[i], this.certAlias);
					}
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null trust store makes the factory use the JVM's default trust, as JSSE
				// defines.
				tmf.init(this.trustStore);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers, tmf.getTrustManagers(), null);
				// Assigned only after init succeeds, so a half-built context is never cached.
				this.sslContext = context;
			} catch (GeneralSecurityException e) {
				LOG.error(e.getMessage(), e);
				// The cause is attached through initCause, so callers who catch the error keep the
				// original exception.
				AuthSSLInitializationError error = new AuthSSLInitializationError(e.getMessage());
				error.initCause(e);
				throw error;
			}
		}
		return this.sslContext;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * A connect timeout of 0 means no timeout.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		// A null local address binds the wildcard address, and local port 0 picks any free port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// params must not be null; its connection timeout bounds only the connect, not later
		// reads.
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}
}
