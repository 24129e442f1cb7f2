/*
 * Supplies a socket factory over a keystore of type "TAC" taken from the provider registered as
 * "ND". Host, port and user are kept for callers through getters; the factory receives only the
 * separate password given as pwdHSM, not the certificate password held by the base class.
 */
package com.telnolia.commons.network.ssl.certificate;

import com.telnolia.commons.network.ssl.KeyStoreSSLProtocolSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class TrueAccessSSLCertificate extends AbstractSSLCertificate {

	private final transient String host;
	private final transient int port;
	private final transient String user;
	private final transient String pwd;

	public TrueAccessSSLCertificate(int sslPort, String alias, String pwd) {
		// Defaults: blank host, user and device password, with port 443.
		this(sslPort, alias, pwd, "", 443, "", "");
	}

	public TrueAccessSSLCertificate(int sslPort, String alias, String pwd, String host, int port, String user, String pwdHSM) {
		super(sslPort, alias, pwd);
		this.host = host;
		this.port = port;
		this.user = user;
		this.pwd = pwdHSM;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	@Override
	public SecureProtocolSocketFactory getSSLProtocolSocketFactory() throws IOException, GeneralSecurityException {
		// If no provider named "ND" is registered, Security.getProvider returns null and
		// KeyStore.getInstance rejects it with an IllegalArgumentException before any factory is
		// built.
		final KeyStore keystore = KeyStore.getInstance("TAC", Security.getProvider("ND"));
		SecureProtocolSocketFactory secureProtocolSF = null;
		try {
			secureProtocolSF = new KeyStoreSSLProtocolSocketFactory(keystore, this.pwd, null, "ND");
		} catch (NullPointerException e) {
			throw new IOException(
					"N\u00e3o foi poss\u00edvel carregar o Provider da TrueAccess , verifique se o arquivo Configuration.ND est\u00e1 no diret\u00f3rio de instala\u00e7\u00e3o do Integrator. Para gera\u00e7\u00e3o do arquivo verifique a documenta\u00e7\u00e3o.",
					e);
		}
		return secureProtocolSF;
	}

}
