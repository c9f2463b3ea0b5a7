/*
 * The constructor takes the first X509 trust manager from a factory that is initialised with the
 * default algorithm and no key store, and each X509TrustManager method then passes its arguments
 * straight to it. The lookup happens once per instance. If no X509 manager exists, construction
 * fails with a KeyStoreException.
 */
package app.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates certificate checks to the platform's default trust store.
 */
public final class SystemTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public SystemTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's installed CA certificates.
        factory.init((KeyStore) null);
        X509TrustManager platformManager = null;
        // The factory may return several managers; only the first X509 one is kept.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                platformManager = (X509TrustManager) manager;
                break;
            }
        }
        // Throwing here makes HttpClientFactory.createHttpClient rethrow the exception to its
        // caller.
        if (platformManager == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        delegate = platformManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the server's chain does not lead to a trusted root,
        // which ends the TLS handshake.
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
