package com.telnolia.commons.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions to manage the several CA certificate files used across the routing.
 * <p>
 * Registered certificates are kept in the folder Conf/SharedLibs.
 */
public final class CACertsManager {
    
    private static final String STANDARD_PASSWORD = "changeit";
    private static final Logger LOG = LoggerFactory.getLogger(CACertsManager.class);
    private static final CACertsManager INSTANCE = new CACertsManager();
    
    private final File cacerts;
    private final File jssecacerts;
    private File trustedcacerts;
    
    private CACertsManager() {
        this.cacerts = findSecurityFile("cacerts");
        this.jssecacerts = findSecurityFile("jssecacerts");
        defineTrustedCacerts("../../Conf/SharedLibs/trustedcacerts");
    }
    
    /**
     * Gets the instance of {@link CACertsManager}. 
     * 
     * @return instance
     */
    public static CACertsManager getInstance() {
        return INSTANCE;
    }    
    
    /**
     * Defines the path to trustedcacerts to be used in operations of loading and
     * saving the keystore.
     * <p>
     * The class constructor defines the path as ../../Conf/SharedLibs/trustedcacerts.
     *
     * @param trustedCacertsPath path to the trustedcacerts file
     */
    public void defineTrustedCacerts(final String trustedCacertsPath) {
        File trusted = new File(trustedCacertsPath);
        try {
            trusted = trusted.getCanonicalFile();
        } catch (IOException e) {
            LOG.debug(e.getMessage(), e);
        }
        
        this.trustedcacerts = trusted;
    }
    
    public void registerCertificate(String alias, Certificate cert)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (!this.trustedcacerts.isFile()) {
            // A new trustedcacerts takes the certificates of jssecacerts and of the template first
            migrate();
        }
        KeyStore keyStore = loadKeyStore(this.trustedcacerts, STANDARD_PASSWORD);
        keyStore.setCertificateEntry(alias, cert);
        saveKeyStore(keyStore, this.trustedcacerts, STANDARD_PASSWORD);
    }
    
    public void migrate() {
        LOG.info("Checking registered certificates...");
        
        File trustedcacertsTemplate = new File(this.trustedcacerts.getParentFile(), "trustedcacerts.template");
        
        if (this.trustedcacerts.isFile() && !trustedcacertsTemplate.isFile()) {
            LOG.info("trustedcacerts found and no template exists, registered certificates are present");
        } else {
            
            if (!this.trustedcacerts.isFile() && trustedcacertsTemplate.isFile()) {
                LOG.info("Attempting to rename trustedcacerts.template to trustedcacerts...");
                if (trustedcacertsTemplate.renameTo(this.trustedcacerts)) {
                    LOG.info("Successfully renamed to " + this.trustedcacerts);
                } else {
                    LOG.info("Rename failed.");
                }
            }
            
            try {
                KeyStore ksOutput = KeyStore.getInstance("jks");
                ksOutput.load(null, null);
                
                // Registered certificates
                if (this.jssecacerts.isFile()) {
                    LOG.info("Migrating jssecacerts to Conf/SharedLibs...");
                    if (this.cacerts.isFile()) { 
                        LOG.info("  cacerts path: " + this.cacerts.getAbsolutePath());
                    }
                    LOG.info("  jssecacerts path: " + this.jssecacerts.getAbsolutePath());
                    LOG.info("  migrating to: " + this.trustedcacerts.getAbsolutePath());
                    
                    // Certs to exclude
                    Set<String> certAliasesBase = getCertificateAliases(this.cacerts, STANDARD_PASSWORD);
                    KeyStore ksRegistered = loadKeyStore(this.jssecacerts, STANDARD_PASSWORD);
                    
                    Set<String> certAliasesRegistered = getCertificateAliases(ksRegistered);
                    
                    Set<String> sharedAliases = new HashSet<String>(certAliasesBase);
                    sharedAliases.retainAll(certAliasesRegistered);
                    
                    for (String alias : sharedAliases) {
                        ksRegistered.deleteEntry(alias);
                    }
                    
                    // Add the valid ones registered (except for repeated)
                    addCertificates(ksRegistered, ksOutput);
                    
                } else {
                    LOG.info("jssecacerts not found");
                }

                // Current file
                if (this.trustedcacerts.isFile()) {
                    LOG.info("Adding existing certificates from trustedcacerts");
                    addCertificates(loadKeyStore(this.trustedcacerts, STANDARD_PASSWORD), ksOutput);
                }
                
                // Template file
                if (trustedcacertsTemplate.isFile()) {
                    LOG.info("Adding existing certificates from trustedcacerts.template");
                    addCertificates(loadKeyStore(trustedcacertsTemplate, STANDARD_PASSWORD), ksOutput);
                    if (!trustedcacertsTemplate.delete()) {
                        LOG.warn("Could not delete trustedcacerts.template, will attempt to delete on exit");
                        trustedcacertsTemplate.deleteOnExit();
                    }
                }
                
                // Save it
                LOG.info("Saving keystore to " + trustedcacerts.getAbsolutePath());
                saveKeyStore(ksOutput, trustedcacerts, STANDARD_PASSWORD);
                LOG.info("Migration complete.");
                
            } catch (Exception e) {
                LOG.warn("Failed to migrate registered certificates to new path", e);
            }
        }
    }
    
    /**
     * Gets the default base cacerts file with the certificates accepted by default 
     * in the Java KeyStore
     *  
     * @return the file cacerts, it can be or not physically in the local file system.
     */
    public File getBaseCACertsFile() {
        return this.cacerts;
    }
    
    /**
     * Gets the trustedcacerts file with the certificates registered by the operations 
     * of add certificates.
     * 
     * Ps.: For backward compatibility, the keyStore jssecacerts is used when
     * trustedcacerts does not exist.
     *  
     * @return the file trustedcacerts, it can be or not physically in the local file system.
     */
    public File getTrustedCACertsFile() {
        File file;
        if (this.trustedcacerts.isFile()) {               // Novo padrão
            file = this.trustedcacerts;
        } else if (this.jssecacerts.isFile()) {
            file = this.jssecacerts;
        } else {
            file = this.trustedcacerts;
        }
        return file;
    }
    
    /**
     * Gets the local CACert file that the JVM will use when performing a 
     * connection HTTPS.
     * <p>
     * The choice is made by priority:
     * <ol>
     * <li>It is selected by default the file containing the
     * registered certificates "trustedcacerts".</li>
     * <li>After, by backward compatibility, is search the file "jssecacerts" - 
     * certificates are not stored in this file. This file is only used for
     * migration in operations of registering new CACErts.</li>
     * <li>Lastly, if both are unused, scrolls to the original file "cacerts" that
     * has crucial information to the certificates Java.</li>
     * </ol>
     * 
     * @return the file of certificates. It can or can not exist in the local file system.
     */
    public File getCACertsFile() {
        
        File file;
        
        if (this.trustedcacerts.isFile()) {
            file = this.trustedcacerts;
        } else if (this.jssecacerts.isFile()) {
            file = this.jssecacerts;
        } else {
            file = this.cacerts;
        }
        
        return file;
    }
    
    /**
     * Gets the JVM TrustedCACerts KeyStore.
     * @return the keystore loaded from {@link #getTrustedCACertsFile()}
     */
    public KeyStore getTrustedCACertsKeyStore() throws KeyStoreException, NoSuchAlgorithmException, 
            CertificateException, IOException {
        
        return loadKeyStore(getTrustedCACertsFile(), STANDARD_PASSWORD);
    }
    
    private static File findSecurityFile(String filename) {
    
        char SEP = File.separatorChar;
        String path = System.getProperty("java.home") + SEP + "lib" + SEP + "security" + SEP;
        File file = new File(path, filename);
        
        if (!file.exists()) {
            // Alternative default location:
            path = System.getProperty("java.home") + SEP + "jre" + SEP + "lib" + SEP + "security" + SEP;
            file = new File(path, filename);
            
            // Look for it in the classpath:
            if (!file.exists()) {
                URL url = CACertsManager.class.getClassLoader().getResource(filename);
                if (url == null) {
                    url = ClassLoader.getSystemResource(filename);
                }
                try {
                    // A URI with an authority is rejected by the File() constructor,
                    // so such URLs are rebuilt as "file://" URLs and converted again.
                    if (url != null) {
                        URI uri = url.toURI();
                        
                        if (uri.getAuthority() != null && uri.getAuthority().length() > 0) {
                            uri = new URL("file://" + url.toString().substring("file:".length())).toURI();
                        }
                        
                        file = new File(uri);
                    }
                } catch (MalformedURLException e) {
                } catch (URISyntaxException e) {
                }
            }
        }
        
        return file;
    }
    
    private static KeyStore loadKeyStore(File file, String password)
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        
        KeyStore ks = KeyStore.getInstance("jks");
        if (file.exists()) {
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            try {
                ks.load(input, password.toCharArray());
            } finally {
                input.close();
            }
        } else {
            ks.load(null, null);
        }

        return ks;
    }
    
    private static void saveKeyStore(KeyStore keyStore, File file, String password) 
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        try {
            keyStore.store(output, password.toCharArray());
        } finally {
            output.close();
        }
        
    }
    
    private static Set<String> getCertificateAliases(File file, String password) 
        throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        
        return getCertificateAliases(loadKeyStore(file, password));
    }
    
    private static Set<String> getCertificateAliases(KeyStore ks) 
        throws KeyStoreException {
        
        Enumeration<String> aliasesBase = ks.aliases();
        Set<String> certAliasesBase = new HashSet<String>();
        while (aliasesBase.hasMoreElements()) {
            String alias = aliasesBase.nextElement();
            if (ks.isCertificateEntry(alias)) {
                certAliasesBase.add(alias);
            }
        }
        
        return certAliasesBase;
    }
    
    private static void addCertificates(KeyStore src, KeyStore dest) throws KeyStoreException {
        Enumeration<String> aliasesSrc = src.aliases();
        while (aliasesSrc.hasMoreElements()) {
            String alias = aliasesSrc.nextElement();
            if (src.isCertificateEntry(alias)) {
                dest.setCertificateEntry(alias, src.getCertificate(alias));
            }
        }
    }
}
