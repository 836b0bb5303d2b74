/*
 * Builds a configured Retrofit instance on each call. It assembles an OkHttp client with optional
 * body logging, a TLS socket factory built from the platform's default X509 trust managers, and a
 * small disk cache in the application's cache directory. It then adds a call adapter factory and
 * two converters. Whether logging is attached and whether a cache exists depend on BaseApplication
 * state at the moment of the call.
 */
package app.network

import com.elvenor.lwifi.base.BaseApplication
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Implementing () -> Retrofit lets the object be called like a function; nothing is kept between
 * calls, so each call builds a new client.
 */
private object RetrofitProvider: () -> Retrofit {
    override operator fun invoke(): Retrofit {

        val builder: OkHttpClient.Builder = OkHttpClient().newBuilder()

        // Readiness is read once at build time, so a client built before startup finishes never
        // gains the logging interceptor.
        if (BaseApplication.isReady()) {
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                this.level = HttpLoggingInterceptor.Level.BODY
            }
            builder.addInterceptor(loggingInterceptor)
        }

        // Certificates are checked against the platform's default trust store
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            // Only X509 trust managers are kept because sslSocketFactory needs one; index 0 is
            // read below, so this array must not be empty.
            trustManagers.filterIsInstance<X509TrustManager>().toTypedArray()
        }
        val sslSocketFactory: SSLSocketFactory = SSLContext.getInstance("SSL").run {
            init(null, trustManagers, SecureRandom())
            return@run this.socketFactory
        }

        val cache: Cache? = BaseApplication.instance?.run {
            val cacheFile = this.cacheDir
            if (!cacheFile.exists()) {
                cacheFile.mkdirs()
            }
            // The cache is capped at 1024 * 10 = 10240 bytes.
            return@run Cache(cacheFile, 1024L * 10)
        }
        // The trust manager passed here is the first one given to the SSLContext above.
        builder.sslSocketFactory(sslSocketFactory, trustManagers[0])
            .cache(cache)
        return Retrofit.Builder().apply {
            this.client(builder.build())
            this.baseUrl("https://www.baidu.com/")
            this.addCallAdapterFactory(AppCallAdapterFactory())
            // Scalars comes first, so String and primitive bodies are converted before Gson is
            // tried.
            this.addConverterFactory(ScalarsConverterFactory.create())
            this.addConverterFactory(GsonConverterFactory.create())
        }.build()
    }
}
