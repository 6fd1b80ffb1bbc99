/*
 * Creates a TLS socket factory whose context uses the platform's default trust managers and no
 * client key managers. Every SSLSocketFactory method is forwarded to the factory of that context.
 * Each instance builds its own SSLContext in the constructor, so this setup is repeated for every
 * new object.
 */
package es.lorlavan.paysys.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Fabrica TLS que valida la cadena del servidor con los gestores de confianza de la plataforma
 * (el almacen del sistema, o el que indique javax.net.ssl.trustStore).
 */
public class SSLSocketFactoryValidate extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public SSLSocketFactoryValidate(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory load the default trust store.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // Rewrapped so that callers only need to handle the two exceptions the constructor
            // declares.
            throw new KeyManagementException("Error comprobando el certificado", e);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // With null key managers no client certificate is offered, and with a null SecureRandom
        // the provider uses its default source.
        context.init(null, tmf.getTrustManagers(), null);
        // Final, so every createSocket overload below goes through the same context.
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

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
