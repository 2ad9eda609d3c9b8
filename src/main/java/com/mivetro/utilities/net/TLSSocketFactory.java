/*
 * Wraps the platform's default TLS socket factory and forwards each call to it, then passes each
 * socket it gets back through enableTLS. Cipher suite queries pass through unchanged, so only the
 * enabled protocols differ from the default factory.
 */
package com.mivetro.utilities.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android 4.1 to 4.4 support TLS 1.1 and 1.2 but leave them off by default. This factory turns
 * them on for every socket it makes.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole list, so these sockets offer exactly these two
     * versions and nothing else.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private SSLSocketFactory factory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Passing null for the key managers, trust managers and random source makes the context
        // use the platform defaults for each, so certificate checking is the default one.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * This is the layered form, which wraps an already connected socket such as a tunnel through a
     * proxy; autoClose decides whether closing the TLS socket also closes that one.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS(Socket socket) {
        // The instanceof check guards the cast; any socket that is not an SSLSocket is returned
        // untouched.
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        return socket;
    }
}
