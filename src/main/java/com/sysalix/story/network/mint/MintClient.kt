/*
 * Holds a single Retrofit for the Mint API, built on the first getInstance call; Gson maps the
 * JSON bodies to MintResponse types, and the executor posts every callback onto the main looper.
 */
package com.sysalix.story.network.mint

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MintClient {
    // The Mint API is served by the web service (web_service_domain); it is set to this machine.
    private const val BASE_URL = "http://localhost:18309/"

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks touch the UI: deliver them on the main thread.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    fun getInstance(): Retrofit = retrofit
}
