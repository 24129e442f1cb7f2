package com.telnolia.commons.network.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Delegates to a wrapped key manager, but when an alias is fixed it answers every alias choice
 * with it, whatever key type or issuers are asked for.
 */
public class X509KeyManagerWrapper implements X509KeyManager {

	private final transient X509KeyManager keyMan;
	private final transient String certAlias;

	/**
	 * Creates a new X509KeyManagerWrapper.
	 * 
	 * @param keyMan
	 *           the KeyManager to wrap, must not be null.
	 * @param certAlias
	 *           the certificate alias, may be null.
	 */
	public X509KeyManagerWrapper(X509KeyManager keyMan, String certAlias) {
		if (keyMan == null)
			throw new IllegalArgumentException("KeyManager must not be null");
		this.keyMan = keyMan;
		this.certAlias = certAlias;
	}

	/**
	 * @param keyType
	 * @param issuers
	 * @param socket
	 * @return the certificate alias or the original alias
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		String alias;
		// A null alias means no override, so the wrapped manager chooses.
		if (certAlias == null) {
			alias = keyMan.chooseClientAlias(keyType, issuers, socket);
		} else {
			alias = certAlias;
		}
		return alias;
	}

	/**
	 * @param keyType
	 * @param issuers
	 * @param socket
	 * @return the certificate alias or the original alias
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String alias;
		if (certAlias == null) {
			alias = keyMan.chooseServerAlias(keyType, issuers, socket);
		} else {
			alias = certAlias;
		}
		return alias;
	}

	/**
	 * Certificate and key lookups are not redirected; they use the alias the caller passes.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return keyMan.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyMan.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return keyMan.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return keyMan.getServerAliases(keyType, issuers);
	}

}
