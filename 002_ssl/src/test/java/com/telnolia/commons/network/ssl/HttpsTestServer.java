/*
 * Builds a set of key and trust stores by running the JDK's keytool, once per JVM through get,
 * then starts an HTTPS server on an ephemeral loopback port. The server presents the localhost
 * key, trusts only the alice and bob certificates, and requires a client certificate at each
 * handshake. Its single handler returns the peer's subject as UTF-8 text. Tests read the public
 * files and the port, and call subjectSeen with a Protocol to see which client certificate was
 * sent. No method here stops the server, so it serves until the JVM exits.
 */
package com.telnolia.commons.network.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test helper: key stores made with keytool (server "localhost", clients "alice" and "bob"), and
 * one HTTPS server on the loopback that requires a client certificate and answers with its
 * subject.
 */
public final class HttpsTestServer {

    /**
     * Shared by every key and trust store this class writes, and by the tests that read them.
     */
    public static final String PASSWORD = "changeit";

    private static HttpsTestServer instance;

    /**
     * Relative to the working directory; it is wiped and rebuilt when the instance is created, so
     * stores from an earlier run never mix with new keys.
     */
    public final File dir = new File("target/ssl-test").getAbsoluteFile();
    /** Both client keys, alice and bob. */
    public final File clients = new File(dir, "clients.p12");
    /** The alice key alone. */
    public final File alice = new File(dir, "alice.p12");
    /** A trust store with the server certificate alone, as JKS: not-yet-commons-ssl fails on PKCS#12 there. */
    public final File serverTrust = new File(dir, "server-trust.jks");
    /**
     * Read from server.cer, which trust wrote when it exported the server alias.
     */
    public final Certificate serverCertificate;
    /**
     * Taken from the bound address, because the server binds to port 0 and the system picks the
     * port.
     */
    public final int port;

    private HttpsTestServer() throws Exception {
        // Deleting first matters: keytool -genkeypair fails on an alias the store already holds.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        File server = new File(dir, "server.p12");
        File clientTrust = new File(dir, "client-trust.jks");
        // The SAN extension names localhost, the host subjectSeen connects to.
        genkey(server, "server", "CN=localhost", "-ext", "SAN=dns:localhost");
        trust(server, "server", serverTrust);
        // Both client keys go into one clients.p12 and both certificates into client-trust.jks, so
        // the server accepts either client.
        for (String name : new String[] {"alice", "bob"}) {
            genkey(clients, name, "CN=" + name);
            trust(clients, name, clientTrust);
        }
        // Copies only the alice entry into its own store, for tests that need a key store with a
        // single key.
        keytool("-importkeystore", "-srckeystore", clients.getPath(), "-srcstorepass", PASSWORD, "-srcalias", "alice",
                "-destkeystore", alice.getPath(), "-deststorepass", PASSWORD);
        // server.cer exists only because trust(server, ...) ran above.
        try (InputStream in = new FileInputStream(new File(dir, "server.cer"))) {
            serverCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(server), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(clientTrust));
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        https.createContext("/", exchange -> {
            // The cast holds because the server is an HttpsServer; the subject comes from the
            // client certificate the handshake verified.
            byte[] body = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName()
                    .getBytes(StandardCharsets.UTF_8);
            // The exact length is passed so the response is sent with a Content-Length header
            // rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        port = https.getAddress().getPort();
    }

    /**
     * Synchronized so that concurrent first calls do not both create stores and servers over the
     * same directory.
     */
    public static synchronized HttpsTestServer get() throws Exception {
        if (instance == null) {
            instance = new HttpsTestServer();
        }
        return instance;
    }

    /** A GET of "/" through the protocol; returns the subject of the client certificate. */
    public String subjectSeen(Protocol protocol) throws Exception {
        HttpClient client = new HttpClient();
        // Ten-second connect and read limits keep a stalled handshake from hanging the test.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
        client.getHttpConnectionManager().getParams().setSoTimeout(10000);
        HostConfiguration host = new HostConfiguration();
        host.setHost("localhost", port, protocol);
        GetMethod get = new GetMethod("/");
        try {
            // Any status other than 200 throws, carrying the status line.
            if (client.executeMethod(host, get) != 200) {
                throw new IllegalStateException(get.getStatusLine().toString());
            }
            return get.getResponseBodyAsString();
        } finally {
            // Releases the connection whether the call succeeded or threw.
            get.releaseConnection();
        }
    }

    /**
     * Reads only PKCS#12 files with the shared password, such as server.p12, clients.p12 and
     * alice.p12.
     */
    public static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void genkey(File store, String alias, String dname, String... extra) throws Exception {
        String[] args = {"-genkeypair", "-alias", alias, "-dname", dname, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD};
        // Extra options follow the fixed ones; for the server these are -ext SAN=dns:localhost.
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        keytool(all);
    }

    /** Exports the certificate of alias to ALIAS.cer and adds it to the trust store. */
    private void trust(File store, String alias, File trustStore) throws Exception {
        String cer = new File(dir, alias + ".cer").getPath();
        keytool("-exportcert", "-alias", alias, "-keystore", store.getPath(), "-storepass", PASSWORD, "-file", cer);
        keytool("-importcert", "-noprompt", "-alias", alias, "-file", cer, "-keystore", trustStore.getPath(),
                "-storetype", "JKS", "-storepass", PASSWORD);
    }

    public static void run(String... command) throws Exception {
        // Merging stderr into stdout and reading all output before waitFor keeps the child process
        // from blocking on a full pipe; the output is kept for the error message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // keytool is taken from the running JVM's java.home, not from the PATH.
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        run(command);
    }
}
