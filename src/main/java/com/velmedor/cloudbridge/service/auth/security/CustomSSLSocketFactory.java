/*
 * Wraps an SSLSocketFactory and forwards every call to it unchanged, so all TLS behaviour comes
 * from the wrapped factory. JNDI obtains an instance by class name through the static getDefault.
 * Subclasses choose a different wrapped factory through the protected constructor and reuse all
 * the forwarding methods.
 */
package com.velmedor.cloudbridge.service.auth.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that JNDI uses for ldaps URLs: it checks the server's certificate against the
 * JVM's trust store.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once at construction; every socket and cipher-suite answer comes from this factory.
     */
    private final SSLSocketFactory delegate;

    protected CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Called by JNDI in place of a constructor.
     */
    public static SocketFactory getDefault() {
        // Wraps the JVM's default SSLSocketFactory, which uses the default trust store. The cast
        // is needed because getDefault is declared to return SocketFactory.
        return new CustomSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Reporting the delegate's suites keeps what this factory claims in step with the sockets it
     * actually creates.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Returns an unconnected socket, which the caller connects later.
     */
    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    /**
     * Layers TLS over an already connected socket. autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
