/*
 * Builds a Volley HTTP stack whose HTTPS sockets come from one TLS context. The first PKCS12
 * stream gives the client key, and the second gives the certificates trusted for the server; both
 * are opened with one password constant.
 */
package com.mivovel.evaldm.sslutils;

import com.android.volley.toolbox.HurlStack;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Volley stack over HTTPS: the client's key from the client store, the server's certificate
 * trusted from the key store. Both stores are PKCS12 files in res/raw.
 */
public class SSLHttpStack extends HurlStack {

    private static final char[] STORE_PASSWORD = "evaldm".toCharArray();

    public SSLHttpStack(InputStream clientStore, InputStream keyStore) {
        // HurlStack takes a URL rewriter and a socket factory; null means no URL rewriting. The
        // factory is built before the superclass runs, so a bad store makes the constructor throw.
        super(null, createSocketFactory(clientStore, keyStore));
    }

    private static SSLSocketFactory createSocketFactory(InputStream clientStore, InputStream keyStore) {
        try {
            KeyStore client = KeyStore.getInstance("PKCS12");
            client.load(clientStore, STORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(client, STORE_PASSWORD);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(keyStore, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);

            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the TLS provider pick its default source.
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // Any store, password or algorithm failure becomes one unchecked exception that keeps
            // its cause.
            throw new IllegalStateException("Cannot read the SSL stores", e);
        }
    }
}
