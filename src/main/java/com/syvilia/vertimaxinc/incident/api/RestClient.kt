/*
 * Builds the Retrofit login API once and caches it in this singleton, so every RestImpl shares one
 * OkHttp client.
 */
package com.syvilia.vertimaxinc.incident.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object RestClient {

    private var restApisInterface: RestApis?= null

    fun getClient(): RestApis {
        if(restApisInterface == null) {
            // Connect, read and write each time out after two minutes.
            var httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES).writeTimeout(2, TimeUnit.MINUTES).build()
            // The base URL can be overridden with the incident.login.url system property, and the
            // scalars converter delivers responses as raw String bodies.
            restApisInterface = Retrofit.Builder().baseUrl(System.getProperty("incident.login.url", "https://www.service-host.example/app/"))
                    .client(httpClient).addConverterFactory(ScalarsConverterFactory.create()).build().create(RestApis::class.java)}
        return restApisInterface as RestApis
    }
}
