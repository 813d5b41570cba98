/*
 * Installs a process-wide default SSLSocketFactory for HttpsURLConnection, built on a TLS context
 * whose only trust manager is this class. Server certificate chains go to the first
 * X509TrustManager from the platform's default TrustManagerFactory, so acceptance follows the
 * system trust store. HttpRequester calls install before each https request, which builds a new
 * SSLContext each time around the one cached manager array.
 */
package com.dorrevik.oaid;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {

    private static final X509Certificate[] NO_CERTS = {};

    private static TrustManager[] trustManagers;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegate to the platform's default trust store
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                    // Only the first X509 manager is consulted; a CertificateException from it
                    // rejects the chain.
                    return;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager, so the chain is rejected
        // rather than accepted.
        throw new CertificateException("No default X509TrustManager");
    }

    private static boolean alwaysTrust() {
        return true;
    }

    private static boolean alwaysVerify() {
        return true;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTS;
    }

    public static void install() {
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllManager()};
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // Applies to every HttpsURLConnection created afterwards anywhere in the process, not
            // only to this package's requests.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
