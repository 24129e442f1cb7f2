/*
 * Supplies a socket factory whose client key comes from a keystore file and whose trust comes from
 * the CA certs location resolved by the base class. Each call builds a new factory and applies any
 * protocol list set in the https.protocols system property.
 */
package com.telnolia.commons.network.ssl.certificate;

import com.telnolia.commons.network.ssl.AuthSSLProtocolSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSSLCertificate extends AbstractSSLCertificate {

	private static final Logger LOG = LoggerFactory.getLogger(FileSSLCertificate.class);

	private final transient String keyStoreLocation;

	public FileSSLCertificate(int sslPort, String alias, String pwd) {
		this(sslPort, alias, pwd, "");
	}

	public FileSSLCertificate(int sslPort, String alias, String pwd, String keyStoreLocation) {
		super(sslPort, alias, pwd);
		this.keyStoreLocation = keyStoreLocation;
		LOG.debug("creating FileSSLCertificate");
	}

	@Override
	public SecureProtocolSocketFactory getSSLProtocolSocketFactory() throws IOException, GeneralSecurityException {

		LOG.debug("Executing getSSLProtocolSocketFactory");
		AuthSSLProtocolSocketFactory authSockFact;
		File arquivo = new File(this.keyStoreLocation);
		// A location that names no existing file yields no key URL, so the factory is built
		// without client key material.
		URL keyStoreUrl = arquivo.exists() ? arquivo.toURI().toURL() : null;
		URL trustStoreURL = this.trustStoreURI == null ? null : this.trustStoreURI.toURL();
		// A fixed trust store password is passed only when a trust store URL exists; otherwise the
		// password is null as well.
		authSockFact = new AuthSSLProtocolSocketFactory(keyStoreUrl, this.getCertPwd(), trustStoreURL, trustStoreURL == null ? null
				: "changeit");

		if (StringUtils.isNotBlank(System.getProperty("https.protocols"))) {
			// The property is split at commas, so "TLSv1.2,TLSv1.3" enables exactly those two
			// protocols.
			String[] protocols = StringUtils.split(System.getProperty("https.protocols"), ',');
			authSockFact.setEnabledProtocols(protocols);
		}

		return authSockFact;
	}

	/**
	 * @return the keyStoreLocation
	 */
	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

}
