/*
 * Builds and caches one Retrofit instance for StudentApi on top of a lazily built OkHttpClient
 * whose interceptors attach the session bearer token and a JSON Accept header. setBaseUrl rebuilds
 * the cache when the normalized URL changes. api builds an instance from the current base URL if
 * none exists yet. baseUrl and retrofit are volatile and are written under lock.
 */
package com.zennono.student.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiProvider {
    @Volatile
    private var baseUrl: String = normalizeBase("http://10.47.160.78/zennono/public/index.php/")

    @Volatile
    private var retrofit: Retrofit? = null

    private val lock = Any()

    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val path = original.url.toString()
        // The login request is sent without a Bearer token
        val isLogin = path.contains("/api/v1/student/login")
        val newReq = if (isLogin) {
            original
        } else {
            // The token is read on every request, so a token set later in SessionHolder takes
            // effect without rebuilding the client.
            val t = SessionHolder.bearerToken
            if (t.isNullOrBlank()) {
                original.newBuilder()
                    .header("Accept", "application/json")
                    .build()
            } else {
                original.newBuilder()
                    .header("Authorization", "Bearer $t")
                    .header("Accept", "application/json")
                    .build()
            }
        }
        chain.proceed(newReq)
    }

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
    }

    fun setBaseUrl(url: String) {
        val n = normalizeBase(url)
        synchronized(lock) {
            // A rebuild happens only when the URL changes or nothing is cached, so setting the
            // same URL twice keeps the existing instance.
            if (n != baseUrl || retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(n)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                baseUrl = n
            }
        }
    }

    fun currentBaseUrl(): String = baseUrl

    /**
     * Each access calls create again and returns a fresh proxy over the cached Retrofit.
     */
    val api: StudentApi get() = getRetrofit().create(StudentApi::class.java)

    private fun getRetrofit(): Retrofit {
        synchronized(lock) {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit!!
        }
    }

    private fun normalizeBase(raw: String): String {
        var u = raw.trim()
        if (u.isEmpty()) u = "http://10.47.160.78/zennono/public/index.php/"
        if (!u.startsWith("http")) {
            u = "http://$u"
        }
        if (!u.endsWith("/")) {
            u += "/"
        }
        return u
    }
}
