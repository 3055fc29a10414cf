/*
 * Keeps a single ApiService whose OkHttp client reads the token through SessionManager, using the
 * context that init stored, so init must run before any fallback token can be added. The service
 * is cached with the URL it was built for and rebuilt only when that URL changes.
 */
package com.quaranix.linobotsocial.data.api

import android.content.Context
import com.quaranix.linobotsocial.data.SessionManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the one ApiService the app uses. The base URL is a setting: the System property
 * "linobot.api.url" (it must end with "/"), read again on each access so a changed setting
 * takes effect.
 */
object ApiClient {

    const val BASE_URL_PROPERTY = "linobot.api.url"
    private const val DEFAULT_BASE_URL = "https://api.linobot.example/api/"

    private var appContext: Context? = null
    /**
     * Pairs the base URL with the service built for it; null until the first access.
     */
    private var built: Pair<String, ApiService>? = null

    /** Called by the Application, so calls that pass no token still carry the session's one. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    // Adds the stored token to any request that has no Authorization header of its own.
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        // An explicit header, even an empty one, takes precedence; before init, or with no stored
        // token, the request goes out unchanged.
        val token = if (request.header("Authorization") == null) appContext?.let { SessionManager(it).getAuthToken() } else null
        chain.proceed(
            if (token.isNullOrEmpty()) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()
        )
    }

    val apiService: ApiService
        /**
         * Synchronized so two threads reading at once cannot both build a client, and neither sees
         * a half-updated pair.
         */
        @Synchronized get() {
            val baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL
            built?.let { (url, service) -> if (url == baseUrl) return service }
            val client = OkHttpClient.Builder().addInterceptor(authInterceptor).build()
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            built = baseUrl to service
            return service
        }
}
