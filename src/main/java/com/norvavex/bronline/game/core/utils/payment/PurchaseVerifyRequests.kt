/*
 * Turns a queued purchase into the request body of each verification API, converts store prices
 * between units, and classifies an HTTP response as a verification result.
 */
package com.norvavex.bronline.game.core.utils.payment

import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase
import retrofit2.Response

data class Donate2VerifyRequest(
    val packageCode: String?,
    val productId: String,
    val purchaseToken: String?,
    val orderId: String?,
    val playerId: Int,
    val serverId: Int,
)

data class LegacyGoogleVerifyRequest(
    val transactionID: String?,
    val nick: String,
    val serverID: Int,
    val price: String,
    val currency: String?,
    val playerID: Int,
    val productId: String,
)

data class LegacyRustoreVerifyRequest(
    val invoiceId: String?,
    val transactionID: String?,
    val nick: String,
    val serverID: Int,
    val price: Long,
    val playerID: Int,
    val productId: String,
    val appmetricaDeviceId: String?,
)

/**
 * verificationToken goes out as purchaseToken and storeOperationId as orderId.
 */
fun QueuedPurchase.toDonate2VerifyRequest() = Donate2VerifyRequest(
    packageCode = packageCode,
    productId = productId,
    purchaseToken = verificationToken,
    orderId = storeOperationId,
    playerId = playerId,
    serverId = serverId,
)

/**
 * A null price is sent as 0.0; 1990000 micros give the string 1.99.
 */
fun QueuedPurchase.toLegacyGoogleVerifyRequest() = LegacyGoogleVerifyRequest(
    transactionID = verificationToken,
    nick = nickname,
    serverID = serverId,
    price = getGoogleMicrosAsMajorUnits(priceMicros ?: 0L).toString(),
    currency = currency,
    playerID = playerId,
    productId = productId,
)

/**
 * Here verificationToken is the invoiceId and storeOperationId the transactionID. The price is
 * whole major units: 199000000 micros give 19900 kopecks, then 199; 990000 micros give 99 kopecks,
 * then 0.
 */
fun QueuedPurchase.toLegacyRustoreVerifyRequest() = LegacyRustoreVerifyRequest(
    invoiceId = verificationToken,
    transactionID = storeOperationId,
    nick = nickname,
    serverID = serverId,
    price = getRustoreMinorAsWholeMajorUnits(getPriceMicrosAsRustoreMinorUnits(priceMicros ?: 0L)),
    playerID = playerId,
    productId = productId,
    appmetricaDeviceId = appmetricaDeviceId,
)

/**
 * 2xx is Success; 5xx and 429 are Retryable and every other code is a PermanentFailure.
 * onHttpFailure gets the error body and code of every non-2xx response.
 */
fun Response<*>.toVerificationResult(
    onHttpFailure: (errorBody: String, errorCode: Int) -> Unit
): PurchaseVerificationResult {
    if (isSuccessful) return PurchaseVerificationResult.Success

    val errorCode = code()
    // A null error body becomes an empty string.
    val errorBody = errorBody()?.string().orEmpty()
    onHttpFailure(errorBody, errorCode)
    // A 404 with body gone gives the error HTTP 404: gone.
    val error = "HTTP $errorCode: $errorBody"
    // For example 503 and 429 give Retryable, while 404 and any 3xx give PermanentFailure.
    return if (errorCode >= 500 || errorCode == 429) {
        PurchaseVerificationResult.Retryable(error)
    } else {
        PurchaseVerificationResult.PermanentFailure(error)
    }
}

/** Google prices come in micros: 990000 is 0.99. */
fun getGoogleMicrosAsMajorUnits(micros: Long): Double = micros / 1_000_000.0

/** RuStore counts in minor units (kopecks): 990000 micros are 99. */
fun getPriceMicrosAsRustoreMinorUnits(micros: Long): Long = micros / 10_000L

/** Whole major units, the fraction dropped: 199 kopecks are 1. */
fun getRustoreMinorAsWholeMajorUnits(minor: Long): Long = minor / 100L
