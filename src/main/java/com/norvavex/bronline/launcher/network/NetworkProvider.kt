/*
 * Holds one set of Retrofit services, all sharing one Gson instance, which each configure call
 * rebuilds and replaces. configure must run before billingAPIService is read, because that
 * property is lateinit and throws until it is set. The billing URL must not be blank, since its
 * service is forced non-null.
 */
package com.norvavex.bronline.launcher.network

import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend's Retrofit services, built from the base URLs that configure gets. A blank URL
 * leaves its optional service out.
 */
object NetworkProvider {
    private val gson = Gson()
    private var apiService: ApiService? = null
    private var apiBackupService: ApiService? = null

    var donate2ApiService: Donate2ApiService? = null
        private set
    lateinit var billingAPIService: BillingApiService
        private set

    fun configure(apiUrl: String, apiBackupUrl: String, billingUrl: String, donate2Url: String) {
        apiService = create(apiUrl)
        apiBackupService = create(apiBackupUrl)
        billingAPIService = create(billingUrl)!!
        donate2ApiService = create(donate2Url)
    }

    fun getApiService(): ApiService? = apiService

    fun getApiBackupService(): ApiService? = apiBackupService

    /**
     * A reified T lets one helper build every interface type. Retrofit's baseUrl throws when a URL
     * with a path lacks a trailing '/'.
     */
    private inline fun <reified T> create(baseUrl: String): T? = baseUrl.takeIf { it.isNotBlank() }?.let {
        Retrofit.Builder()
            .baseUrl(it)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(T::class.java)
    }
}
