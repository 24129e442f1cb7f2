package com.telnolia.commons.network.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.ssl.HttpSecureProtocol;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.TrustMaterial;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket factory whose key material, trust material, timeouts and certificate checks are all set
 * once in the constructor.
 */
public class AuthSSLProtocolSocketFactory extends HttpSecureProtocol {

	private static long lastPropertiesUpdate = -1L;

	private static final Logger LOG = LoggerFactory.getLogger(AuthSSLProtocolSocketFactory.class);

	private static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000;

	public AuthSSLProtocolSocketFactory(URL keyStorePath, String keyStorePassword, URL trustStorePath, String trustStorePassword)
			throws GeneralSecurityException, IOException {

		super();

		LOG.debug("creating AuthSSLProtocolSocketFactory");

		// Without a key store the factory presents no client certificate.
		if (keyStorePath != null) {
			this.createKeyMaterial(keyStorePath, keyStorePassword);
		}

		// Trust the given trust store, or the JVM defaults when none is given
		if (trustStorePath != null) {
			char[] tsPass = trustStorePassword == null ? null : trustStorePassword.toCharArray();
			super.setTrustMaterial(new TrustMaterial(trustStorePath, tsPass));
		} else {
			super.setTrustMaterial(TrustMaterial.DEFAULT);
		}
		// Both timeouts are 60000 ms, one minute.
		this.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
		this.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);

		// Must run before the flags below are read, so values from integrator.properties can
		// override the defaults.
		AuthSSLProtocolSocketFactory.updateProperties();

		// Any value other than "true" (case ignored) turns a check off; an absent property keeps
		// it on.
		boolean checkCRL = Boolean.parseBoolean(System.getProperty("security.ssl.checkCrl", "true"));
		boolean checkExpiry = Boolean.parseBoolean(System.getProperty("security.ssl.checkExpiry", "true"));
		boolean checkHostname = Boolean.parseBoolean(System.getProperty("security.ssl.checkHostName", "true"));

		if (!checkCRL)
			LOG.debug("CRL check disabled");
		if (!checkExpiry)
			LOG.debug("Certificate expiry check disabled");
		if (!checkHostname)
			LOG.debug("Certificate host name check disabled");

		super.setCheckCRL(checkCRL);
		super.setCheckExpiry(checkExpiry);
		super.setCheckHostname(checkHostname);
	}

	private void createKeyMaterial(URL keyMaterialFile, String password) throws GeneralSecurityException, IOException {

		// Convert String password to char[]
		char[] ksPass = null;
		if (password != null) {
			ksPass = password.toCharArray();
		}

		// Debug
		if (LOG.isDebugEnabled()) {
			LOG.debug("KeyMaterial file: " + keyMaterialFile);
		}

		// Create new KeyMaterial
		KeyMaterial keyMan = new KeyMaterial(keyMaterialFile, ksPass);
		super.setKeyMaterial(keyMan);

	}

	/**
	 * Copies integrator.properties from the system class path into the JVM system properties,
	 * reloading only when the file's modification time changes. Keys absent from the file are
	 * never removed. Any failure, including a missing file, is only logged at debug.
	 */
	private static void updateProperties() throws IOException {

		// this is the name of the configuration file
		URL url = ClassLoader.getSystemResource("integrator.properties");

		try {

			// using the url, create a File object and get its last modified time.
			File file = new File(url.toURI());
			long fileLastMod = file.lastModified();

			// makes sure that we even need to be reloading the properties by comparing this time to the last time it was done.
			if (lastPropertiesUpdate == -1 || fileLastMod != lastPropertiesUpdate) {

				// Set before loading, so a failed load is not retried until the file changes
				// again.
				lastPropertiesUpdate = fileLastMod;

				// load from file.
				InputStream iStream = new FileInputStream(file);
				try {
					if (iStream != null)
						System.getProperties().load(iStream);
				} finally {
					if (iStream != null)
						iStream.close();
				}
			}

		} catch (URISyntaxException e) {

			LOG.debug("Erro ao carregar o arquivo integrator.properties: " + e.getMessage());

		} catch (Exception e) {

			LOG.debug("Erro ao carregar o arquivo integrator.properties: " + e.getMessage());

		}
	}
}
