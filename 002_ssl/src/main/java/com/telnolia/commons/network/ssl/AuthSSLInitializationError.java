package com.telnolia.commons.network.ssl;

/**
 * Este Error é disparado quando ocorre algum problema durante a inicialização 
 * da factory de protocolo SSL:
 */
public class AuthSSLInitializationError extends Error {

	/**
	 * Being an Error, this is unchecked and passes through catch blocks that only catch Exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for AuthSSLInitializationError.
	 */
	public AuthSSLInitializationError() {
		super();
	}

	/**
	 * Constructor for AuthSSLInitializationError.
	 * @param message
	 */
	public AuthSSLInitializationError(String message) {
		super(message);
	}
}
