/*
 * Builds and caches an HTTPS Protocol for a commons-httpclient client, with the socket factory
 * supplied by each subclass. getHttpsProtocol first resolves the trust store location and only
 * then asks the subclass for its factory, so a subclass may read trustStoreURI while building.
 * Later calls rebuild the Protocol whenever the trust store file's modification time differs from
 * the one recorded, so a replaced trust store takes effect on the next call.
 */
package com.telnolia.commons.network.ssl.certificate;

import com.telnolia.commons.security.CACertsManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSSLCertificate {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractSSLCertificate.class);

	private String certAlias;
	private String certPwd;
	private int sslPort;

	/**
	 * Built lazily by getHttpsProtocol and replaced when the trust store changes; null until the
	 * first call.
	 */
	private transient Protocol httpsProtocol;

	protected transient URI trustStoreURI;

	/**
	 * Modification time of the trust store file when the current Protocol was built; it stays 0 if
	 * the file was absent at that point.
	 */
	protected transient long timeStampOld;

	public AbstractSSLCertificate(int sslPort, String alias, String pwd) {
		this.certAlias = alias;
		this.certPwd = pwd;
		this.sslPort = sslPort;
	}

	/**
	 * @return the certPwd
	 */
	public String getCertPwd() {
		return certPwd;
	}

	/**
	 * @param certPwd
	 *           the certPwd to set
	 */
	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	/**
	 * @return the certAlias
	 */
	public String getCertAlias() {
		return certAlias;
	}

	/**
	 * @param certAlias
	 *           the certAlias to set
	 */
	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	/**
	 * @return the sslPort
	 */
	public int getSslPort() {
		// A zero or negative port falls back to 443: 0 and -1 both give 443, while 8443 is
		// returned unchanged.
		int result = this.sslPort;
		if (this.sslPort <= 0)
			result = 443;
		return result;
	}

	/**
	 * @param sslPort
	 *           the sslPort to set
	 */
	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}

	public abstract SecureProtocolSocketFactory getSSLProtocolSocketFactory() throws IOException, GeneralSecurityException;

	public Protocol getHttpsProtocol() throws IOException, GeneralSecurityException {

		if (this.httpsProtocol == null) {
			// Must run before the subclass builds its factory, because a subclass can read
			// trustStoreURI there.
			this.setTrustStoreURI();
			ProtocolSocketFactory psf = this.getSSLProtocolSocketFactory();
			this.httpsProtocol = new Protocol("https", psf, this.getSslPort());
			if (trustStoreURI != null) {
				File trustFile = new File(trustStoreURI);
				if (trustFile.exists()) {
					timeStampOld = trustFile.lastModified();
					LOG.trace("TrustStoreURI: " + trustStoreURI.getPath());
				}
			}
			LOG.trace("TrustStore timeStampFirst: " + timeStampOld);
		} else if (trustStoreURI != null) {
			File trustFile = new File(trustStoreURI);
			LOG.trace("TrustStoreURI: " + trustStoreURI.getPath());
			// File.lastModified gives 0 for a missing file, so a deleted trust store also counts
			// as a change unless the recorded time is 0 as well.
			long timeStampNew = trustFile.lastModified();
			boolean trustStoreChanged = timeStampOld != timeStampNew;
			LOG.trace("TrustStore timeStampOld: " + timeStampOld);
			LOG.trace("TrustStore timeStampNew: " + timeStampNew);
			LOG.debug("TrustStoreChanged: " + trustStoreChanged);
			if (trustStoreChanged == true) {
				ProtocolSocketFactory psf = this.getSSLProtocolSocketFactory();
				this.httpsProtocol = new Protocol("https", psf, this.getSslPort());
				timeStampOld = timeStampNew;
			}
		}
		return this.httpsProtocol;
	}

	/**
	 * Points trustStoreURI at the CA certs file only if that file exists; otherwise the previous
	 * value is kept, and any exception is logged rather than thrown. It runs only on the first
	 * build, so the location is fixed after that.
	 */
	public void setTrustStoreURI() {
		try {
			final File jsse = CACertsManager.getInstance().getCACertsFile();
			if (jsse.exists())
				trustStoreURI = jsse.toURI();
		} catch (final Exception e) {
			LOG.error(e.getMessage());
		}
	}
}
