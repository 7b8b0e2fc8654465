/*
 * Stand-in for the Cocos2d-x engine's TLS setup of a download connection. Given a PEM file, the
 * connection trusts exactly the certificates in it; given "", it keeps the platform default.
 * Not the engine's code.
 */
package org.cocos2dx.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Applies a CA bundle to one HTTPS connection before it connects. */
public final class Cocos2dxTls {
    private Cocos2dxTls() {}

    /**
     * Makes the connection trust only the certificates of caBundlePath. For example a bundle
     * holding one CA lets the connection reach servers that CA signed and no others.
     */
    public static void apply(HttpsURLConnection connection, String caBundlePath) throws IOException {
        if (caBundlePath.isEmpty()) return;
        try (InputStream input = new FileInputStream(caBundlePath)) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            int index = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
                trusted.setCertificateEntry("ca" + index++, certificate);
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
    }
}
