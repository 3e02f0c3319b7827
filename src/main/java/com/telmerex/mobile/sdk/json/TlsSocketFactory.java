/*
 * Wraps the socket factory of its own SSLContext and narrows every socket it creates to TLS 1.2
 * and TLS 1.3, using the context's default cipher suites minus TLS_FALLBACK_SCSV. Each constructor
 * initializes the context first, so every createSocket overload can delegate to it and then pass
 * the result through enableModernProtocols. HttpsTransport installs an instance as the default
 * factory for HttpsURLConnection.
 */
package com.telmerex.mobile.sdk.json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** SSL socket factory that sets the protocols and cipher suites of every created socket. */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set once by initContext during construction and read by every other method.
     */
    private SSLContext sslContext;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // use default TLS settings
        initContext(null, null, null);
    }

    /**
     * Only SSLSocket results are changed; other sockets pass through as created.
     */
    private Socket enableModernProtocols(Socket s) {
        // enable the supported TLS 1.2+ protocols and the default cipher suites except TLS_FALLBACK_SCSV
        if (s instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket)s;
            String[] protocols = Arrays.stream(socket.getSupportedProtocols())
                    .filter(TlsSocketFactory::isModernProtocol)
                    .toArray(String[]::new);
            // If the socket supports neither TLS 1.2 nor 1.3, its own enabled protocols stay in
            // place instead of being set to an empty list.
            if (protocols.length > 0) {
                socket.setEnabledProtocols(protocols);
            }
            // Cipher suites come from the context factory's defaults, not the socket's current
            // list, so any suites enabled beyond those defaults are dropped.
            socket.setEnabledCipherSuites(
                    Arrays.stream(this.sslContext.getSocketFactory().getDefaultCipherSuites())
                            .filter(s1 -> !s1.equals("TLS_FALLBACK_SCSV"))
                            .toArray(String[]::new));
        }
        return s;
    }

    private static boolean isModernProtocol(String protocol) {
        // Exact, case-sensitive match, so e.g. "TLSv1.1" and "SSLv3" are filtered out.
        return "TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.enableModernProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
    }

    /**
     * Used by HttpsTransport with custom trust managers; null arguments fall back to the provider
     * defaults.
     */
    public TlsSocketFactory(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        initContext(km, tm, random);
    }

    /**
     * Per SSLContext.init, a null key manager, trust manager or random argument selects the
     * installed default.
     */
    private void initContext(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        // init context
        this.sslContext = SSLContext.getInstance("TLS");
        this.sslContext.init(km, tm, random);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableModernProtocols(this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableModernProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableModernProtocols(this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
        // also closes the underlying one.
        return this.enableModernProtocols(this.sslContext.getSocketFactory().createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the unfiltered context list, which still includes any TLS_FALLBACK_SCSV that
        // sockets from this factory drop.
        return this.sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.sslContext.getSocketFactory().getSupportedCipherSuites();
    }
}
