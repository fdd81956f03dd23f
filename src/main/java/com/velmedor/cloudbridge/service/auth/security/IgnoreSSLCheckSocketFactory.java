/*
 * Builds an SSLContext whose only trust manager accepts any server certificate chain, then hands
 * that context's socket factory to the forwarding logic of CustomSSLSocketFactory. Because the
 * constructor is private, getDefault is the only way JNDI or any other caller can get an instance.
 */
package com.velmedor.cloudbridge.service.auth.security;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory for ldaps URLs when authentication.ldap.ssl-check is false: it accepts any
 * server certificate.
 */
public class IgnoreSSLCheckSocketFactory extends CustomSSLSocketFactory {

    private IgnoreSSLCheckSocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }

    /**
     * Called by JNDI in place of a constructor.
     */
    public static SocketFactory getDefault() {
        // Both check methods return without throwing, and returning without an exception is how an
        // X509TrustManager signals that a chain is accepted. No chain is ever rejected.
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The list of accepted issuers is empty.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            context.init(null, new TrustManager[]{trustAll}, null);
            return new IgnoreSSLCheckSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Checked exceptions from getInstance or init are wrapped as unchecked, so getDefault
            // keeps its no-throws signature.
            throw new IllegalStateException(e);
        }
    }
}
