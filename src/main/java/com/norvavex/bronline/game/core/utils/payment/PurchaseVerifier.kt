/*
 * Checks a queued in-app purchase with a backend and sorts the outcome into a
 * PurchaseVerificationResult. verify first fills in a missing legacy player id and checks required
 * fields. It then sends the purchase to one of three network calls, chosen by billing API version
 * and store. Each call maps its HTTP response to a result and records failures in Firestore. IO
 * and JSON parse errors become Retryable, while cancellation and other exceptions propagate. After
 * a Success, legacy Google purchases are reported to analytics at most once per verification
 * token, tracked in PreferencesRepository.
 */
package com.norvavex.bronline.game.core.utils.payment

import android.app.Application

import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.game.core.preferences.PreferencesRepository
import com.norvavex.bronline.game.core.utils.payment.model.BillingApiVersion
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore
import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.recordInFirestore
import com.norvavex.bronline.launcher.network.NetworkProvider
import com.google.gson.JsonParseException

import java.io.IOException
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PurchaseVerifier @Inject constructor(
    private val application: Application,
    private val preferencesRepository: PreferencesRepository,
    private val analyticEngineComposite: AnalyticEngineComposite
) {

    suspend fun verify(purchase: QueuedPurchase): PurchaseVerificationResult {
        // The fallback runs before validation, so every check and Firestore record below sees the
        // resolved player id.
        val purchase = purchase.withLegacyPlayerIdFallback()

        // This is outside the try block, so a null billingVersion throws IllegalArgumentException
        // out of verify instead of producing a result.
        val billingVersion = requireNotNull(purchase.billingVersion) { "Validated purchase lost billingVersion" }

        // The first matching branch wins. For example, a Donate2 RuStore purchase missing both
        // packageCode and storeOperationId reports only the packageCode error.
        val validationError = when {
            billingVersion == BillingApiVersion.DONATE2 && purchase.packageCode == null -> {
                "Missing Donate2 packageCode, internalId=${purchase.internalId}"
            }
            purchase.store == PurchaseStore.RUSTORE && purchase.storeOperationId == null -> {
                "Missing RuStore purchaseId, internalId=${purchase.internalId}"
            }
            purchase.verificationToken == null -> "Missing verificationToken, internalId=${purchase.internalId}"
            else -> null
        }

        // Incomplete purchases are recorded and returned as Unresolved without any network call,
        // so callers can tell them apart from transient failures.
        if (validationError != null) {
            recordVerificationException(purchase, IllegalStateException(validationError))
            return PurchaseVerificationResult.Unresolved(validationError)
        }

        val result = try {
            when (billingVersion) {
                BillingApiVersion.DONATE2 -> verifyDonate2(purchase)
                BillingApiVersion.LEGACY -> when (purchase.store) {
                    PurchaseStore.GOOGLE -> verifyLegacyGoogle(purchase)
                    PurchaseStore.RUSTORE -> verifyLegacyRustore(purchase)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic Exception catch so coroutine
            // cancellation is not recorded or turned into a result.
            throw error
        } catch (error: Exception) {
            recordVerificationException(purchase, error)
            // Only IO and JSON parse errors count as retryable. Any other exception is recorded in
            // Firestore and then rethrown to the caller.
            if (error is IOException || error is JsonParseException) {
                PurchaseVerificationResult.Retryable(error.toString())
            } else {
                throw error
            }
        }

        if (result == PurchaseVerificationResult.Success) {
            crashlyticsLog("PurchaseVerifier: backend verification succeeded, internalId=${purchase.internalId}", "BILLING")
            // Analytics errors are only logged, so a backend Success is still returned even when
            // reporting fails.
            try {
                recordSuccessfulVerification(purchase)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                crashlyticsRecordNewException(
                    "PurchaseVerifier: purchase analytics failed, internalId=${purchase.internalId}, error=$error",
                    "BILLING"
                )
            }
        }

        return result
    }

    private suspend fun recordSuccessfulVerification(purchase: QueuedPurchase) {
        // Donate2 purchases and RuStore purchases return here without reporting analytics.
        if (purchase.billingVersion != BillingApiVersion.LEGACY || purchase.store != PurchaseStore.GOOGLE) return

        val verificationToken = requireNotNull(purchase.verificationToken)

        // This is deduplication by token. The token is marked only after reportPurchase returns,
        // so if reporting throws, a later successful verification tries again.
        if (preferencesRepository.isPurchaseTokenForAnalyticsSent(verificationToken)) {
            crashlyticsRecordNewException(
                "Purchase analytics was already sent, internalId=${purchase.internalId}",
                "BILLING"
            )
            return
        }

        // A missing priceMicros is reported as the conversion of 0.
        val amount = getGoogleMicrosAsMajorUnits(purchase.priceMicros ?: 0L).toString()

        analyticEngineComposite.reportPurchase(
            playerId = purchase.playerId,
            serverId = purchase.serverId,
            amount = amount,
            currency = purchase.currency.orEmpty(),
            nickname = purchase.nickname,
            packName = purchase.productId,
            bc = purchase.bc
        )

        preferencesRepository.markPurchaseTokenForAnalyticsSent(verificationToken)
    }

    private suspend fun verifyDonate2(purchase: QueuedPurchase): PurchaseVerificationResult {
        // If the Donate2 service is null, no request is sent and the purchase stays Retryable.
        val donate2ApiService = NetworkProvider.donate2ApiService
            ?: return PurchaseVerificationResult.Retryable("Donate2 API is not configured")
        val response = donate2ApiService.verifyTransaction(
            store = purchase.store.apiName,
            payload = purchase.toDonate2VerifyRequest()
        )
        // The lambda is invoked with the HTTP error body and code, so the HTTP failure is written
        // to Firestore with the purchase fields.
        return response.toVerificationResult { errorBody, errorCode ->
            recordVerificationHttpFailure(purchase, errorBody, errorCode)
        }
    }

    private suspend fun verifyLegacyGoogle(purchase: QueuedPurchase): PurchaseVerificationResult {
        val request = purchase.toLegacyGoogleVerifyRequest()
        val response = NetworkProvider.billingAPIService.sendBillingPostRequest(
            request
        )
        return response.toVerificationResult { errorBody, errorCode ->
            recordVerificationHttpFailure(purchase, errorBody, errorCode)
        }
    }

    private suspend fun verifyLegacyRustore(purchase: QueuedPurchase): PurchaseVerificationResult {
        val response = NetworkProvider.billingAPIService.sendRustoreBillingPostRequest(
            purchase.toLegacyRustoreVerifyRequest()
        )
        return response.toVerificationResult { errorBody, errorCode ->
            recordVerificationHttpFailure(purchase, errorBody, errorCode)
        }
    }

    // Legacy purchases queued without a player id fall back to the stored account id.
    private fun QueuedPurchase.withLegacyPlayerIdFallback(): QueuedPurchase {
        // Only legacy purchases whose playerId is exactly 0 are changed. Every other purchase is
        // returned as the same instance.
        if (billingVersion != BillingApiVersion.LEGACY || playerId != 0) return this

        val fallbackPlayerId = preferencesRepository.getInteger("USER_ACCOUNT_ID")
        // copy leaves the queued purchase unchanged, and the replacement id is used only for this
        // verification.
        return copy(playerId = fallbackPlayerId)
    }

    private fun recordVerificationHttpFailure(
        purchase: QueuedPurchase,
        errorBody: String,
        errorCode: Int
    ) {
        // verificationFirestoreData builds a new map on each call, so adding error keys here does
        // not affect other records.
        val firestoreData = purchase.verificationFirestoreData()
        firestoreData["errorBody"] = errorBody
        firestoreData["errorCode"] = errorCode
        recordInFirestore(application, "confirmation error", firestoreData)
    }

    private fun recordVerificationException(
        purchase: QueuedPurchase,
        error: Exception
    ) {
        val firestoreData = purchase.verificationFirestoreData()
        // This stores error.message, which may be null, not the exception type.
        firestoreData["exception"] = error.message
        recordInFirestore(application, "confirmation error", firestoreData)
    }

    private fun QueuedPurchase.verificationFirestoreData(): MutableMap<String, Any?> {
        // Google records carry the token as transactionID plus currency. RuStore records carry the
        // token as invoiceId, storeOperationId as transactionID and the AppMetrica device id, but
        // no currency.
        val data = when (store) {
            PurchaseStore.GOOGLE -> mutableMapOf(
                "transactionID" to verificationToken,
                "nick" to nickname,
                "serverID" to serverId,
                "price" to firestorePrice(),
                "currency" to currency,
                "playerID" to playerId,
                "productId" to productId
            )
            PurchaseStore.RUSTORE -> mutableMapOf(
                "invoiceId" to verificationToken,
                "transactionID" to storeOperationId,
                "nick" to nickname,
                "serverID" to serverId,
                "price" to firestorePrice(),
                "playerID" to playerId,
                "productId" to productId,
                "appmetricaDeviceId" to appmetricaDeviceId
            )
        }

        // Donate2 records also get the API version value and packageCode, whichever store they
        // come from.
        if (billingVersion == BillingApiVersion.DONATE2) {
            data["billingVersion"] = billingVersion.value
            data["packageCode"] = packageCode
        }

        return data
    }

    /**
     * The type differs by store: Google gives a string of major units, RuStore gives the converted
     * whole-unit value, and a null priceMicros on RuStore gives 0.
     */
    private fun QueuedPurchase.firestorePrice(): Any = when (store) {
        PurchaseStore.GOOGLE -> getGoogleMicrosAsMajorUnits(priceMicros ?: 0L).toString()
        PurchaseStore.RUSTORE -> priceMicros
            ?.let { getRustoreMinorAsWholeMajorUnits(getPriceMicrosAsRustoreMinorUnits(it)) }
            ?: 0
    }
}
