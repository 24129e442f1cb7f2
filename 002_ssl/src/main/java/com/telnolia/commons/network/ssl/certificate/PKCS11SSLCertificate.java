/*
 * Supplies a socket factory backed by a PKCS11 keystore loaded with no input stream and an
 * optional password. Each call loads a new keystore and builds a new factory; nothing is cached
 * here.
 */
package com.telnolia.commons.network.ssl.certificate;

import com.telnolia.commons.network.ssl.KeyStoreSSLProtocolSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class PKCS11SSLCertificate extends AbstractSSLCertificate {

	private final transient String ksPwd;

	public PKCS11SSLCertificate(int sslPort, String alias, String pwd) {
		this(sslPort, alias, pwd, "");
	}

	public PKCS11SSLCertificate(int sslPort, String alias, String pwd, String ksPwd) {
		super(sslPort, alias, pwd);
		this.ksPwd = ksPwd;
	}

	@Override
	public SecureProtocolSocketFactory getSSLProtocolSocketFactory() throws IOException, GeneralSecurityException {
		final KeyStore keystore = KeyStore.getInstance("PKCS11");
		// A null password is passed as null rather than converted, since toCharArray cannot be
		// called on null.
		if (this.ksPwd == null) {
			keystore.load(null, null);
		} else {
			keystore.load(null, this.ksPwd.toCharArray());
		}
		// No trust keystore or provider name is given; the factory gets the configured certificate
		// alias.
		KeyStoreSSLProtocolSocketFactory socketFactory = new KeyStoreSSLProtocolSocketFactory(keystore, this.ksPwd, null, null);
		socketFactory.setCertAlias(this.getCertAlias());
		return socketFactory;
	}

	public String getKsPwd() {
		return this.ksPwd;
	}

}
