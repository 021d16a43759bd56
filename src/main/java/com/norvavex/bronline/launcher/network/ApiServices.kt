/*
 * Retrofit interfaces for the backend: the app-version query, legacy purchase verification with
 * one endpoint per store, and Donate2 verification with the store in the path. Every call is a
 * suspend function that returns the raw Response. An HTTP error status therefore comes back as a
 * value, and callers check it themselves.
 */
package com.norvavex.bronline.launcher.network

import com.norvavex.bronline.game.core.utils.payment.Donate2VerifyRequest
import com.norvavex.bronline.game.core.utils.payment.LegacyGoogleVerifyRequest
import com.norvavex.bronline.game.core.utils.payment.LegacyRustoreVerifyRequest
import com.norvavex.bronline.game.model.remote.response.app.AppVersionResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @GET("app/version")
    suspend fun getRemoteAppVersion(): Response<AppVersionResponse>
}

interface BillingApiService {
    @POST("billing/google")
    suspend fun sendBillingPostRequest(@Body request: LegacyGoogleVerifyRequest): Response<ResponseBody>

    @POST("billing/rustore")
    suspend fun sendRustoreBillingPostRequest(@Body request: LegacyRustoreVerifyRequest): Response<ResponseBody>
}

interface Donate2ApiService {
    /**
     * The store segment comes from the caller: "google" gives donate2/google/verify, as
     * PurchaseTest's recorded request shows.
     */
    @POST("donate2/{store}/verify")
    suspend fun verifyTransaction(
        @Path("store") store: String,
        @Body payload: Donate2VerifyRequest
    ): Response<ResponseBody>
}
