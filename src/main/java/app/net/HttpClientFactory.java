/*
 * Builds a new OkHttpClient on every call, with timeouts taken from AppConfig, TLS that checks
 * certificates and host names through the system defaults, and an in-memory cookie jar. Any
 * failure during setup reaches the caller unchanged as an unchecked throw.
 */
package app.net;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.config.AppConfig;
import okhttp3.OkHttpClient;

public final class HttpClientFactory {

    public static OkHttpClient createHttpClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(AppConfig.getInstance().readTimeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(AppConfig.getInstance().writeTimeoutSeconds, TimeUnit.SECONDS)
                    .connectTimeout(AppConfig.getInstance().connectTimeoutSeconds, TimeUnit.SECONDS);
            SystemTrustManager trustManager = new SystemTrustManager();
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The null key manager means the client presents no certificate of its own.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.hostnameVerifier(new SystemHostnameVerifier()).sslSocketFactory(sslSocketFactory, trustManager);
            // Each client gets its own jar, so clients from separate calls share no cookies.
            builder.cookieJar(new MemoryCookieJar());
            return builder.build();
        } catch (Throwable t) {
            // The RuntimeException return type only lets this be written as a throw statement;
            // sneakyThrow itself always throws.
            throw HttpClientFactory.<RuntimeException>sneakyThrow(t);
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
