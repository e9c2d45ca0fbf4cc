/*
 * Connects the signed-in session to Google Play subscription billing and publishes progress as a
 * PlayStoreState flow. foreground fetches the server's Play config, then reuses a ready
 * BillingClient or connects a new one; once connected, query loads matching offers and restore
 * re-checks owned subscriptions. Purchases from the listener or from restore go to verify, which
 * posts each token to the server and then saves refreshed sparks data. Each async step captures
 * the session token and drops its result if the token or user has changed since.
 */
package tz.co.julio.replica

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlayBilling(private val app: ReplicaApp) {
    /**
     * Coroutines run on the main thread, and the SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(PlayStoreState())
    val state: StateFlow<PlayStoreState> = mutable
    private var client: BillingClient? = null
    /**
     * owner and credential record which user id and token the loaded state belongs to; 0 and null
     * mean none.
     */
    private var owner = 0
    private var credential: String? = null
    private var accountId = ""
    private var productId = ""
    private var basePlans = emptySet<String>()
    /**
     * Holds purchase tokens whose server verification is still in flight.
     */
    private val verifying = mutableSetOf<String>()
    /**
     * Holds the time of the last config fetch in epoch milliseconds; 0 lets the next foreground
     * fetch at once.
     */
    private var lastCheck = 0L

    /**
     * Clears per-session state but keeps productId and basePlans, which the next successful config
     * fetch overwrites.
     */
    fun reset() {
        client?.endConnection()
        client = null
        owner = 0
        credential = null
        accountId = ""
        verifying.clear()
        lastCheck = 0L
        mutable.value = PlayStoreState()
    }

    fun foreground(force: Boolean = false) {
        if (app.session.token == null || app.session.userId == 0) return
        val signedIn = app.session.userId
        // A different user or token drops the old client and state first; this also zeroes
        // lastCheck, so the throttle below cannot skip the fetch.
        if (owner != signedIn || credential != app.session.token) reset()
        // The Play configuration is refreshed at most every five minutes unless forced.
        if (!force && System.currentTimeMillis() - lastCheck < 300_000L) return
        // The time is stored before the request, so a failed request still blocks retries. For
        // example, calls at 0 ms and 120000 ms fetch once, and a call at 300000 ms fetches again.
        lastCheck = System.currentTimeMillis()
        owner = signedIn
        credential = app.session.token
        val token = credential
        scope.launch {
            try {
                val config = app.api.call("sparks/play", credential = token) as JSONObject
                // A sign-out or token change during the request discards this result.
                if (app.session.token != token) return@launch
                if (!config.optBoolean("enabled")) {
                    client?.endConnection(); client = null
                    // The whole state is replaced, so offers and the ready flag are cleared too.
                    mutable.value = PlayStoreState(message = "Play purchases are not open yet.")
                    return@launch
                }
                productId = config.getString("product_id")
                accountId = config.getString("account_id")
                val plans = config.getJSONArray("base_plans")
                // A list such as ["monthly","yearly"] becomes the set that query uses to filter
                // offers.
                basePlans = (0 until plans.length()).map(plans::getString).toSet()
                mutable.update { it.copy(ready = true, busy = true, message = null) }
                // A ready client is used directly; otherwise connect runs query and restore once
                // setup succeeds.
                if (client?.isReady == true) { query(); restore() } else connect()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not shown to the user as an error.
                throw error
            } catch (error: Exception) {
                // The error is only shown if the same session is still active.
                if (valid() && credential == token) mutable.update { it.copy(busy = false, message = userMessage(error)) }
            }
        }
    }

    /**
     * Returns true only when the stored user and a non-null token both match the current session.
     */
    private fun valid(): Boolean = owner == app.session.userId && credential != null && credential == app.session.token

    private fun connect() {
        // Any earlier connection is ended so that only one client stays live.
        client?.endConnection()
        // Callbacks belonging to an earlier session are ignored.
        val token = credential
        val handler = BillingClient.newBuilder(app)
            .setListener { result, purchases ->
                if (token != credential || !valid()) return@setListener
                // On OK, a null list is treated as empty and each purchase goes to verify; a user
                // cancel clears busy with no message.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    (purchases ?: emptyList()).forEach(::verify)
                } else {
                    val cancelled = result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
                    mutable.update { it.copy(busy = false, message = if (cancelled) null else "Purchase could not finish. Try again.") }
                }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
            .enableAutoServiceReconnection()
            .build()
        // client is set before startConnection so that isReady checks elsewhere see this instance.
        client = handler
        handler.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (token != credential || !valid()) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // busy is raised again because query and restore each clear it when they
                    // finish.
                    mutable.update { it.copy(busy = true) }
                    query()
                    restore()
                } else mutable.update { it.copy(busy = false, message = "Google Play is unavailable on this device.") }
            }
            override fun onBillingServiceDisconnected() {
                // A disconnect only clears busy; reconnection is left to the auto reconnection
                // enabled on the builder.
                if (token == credential && valid()) mutable.update { it.copy(busy = false) }
            }
        })
    }

    private fun query() {
        val expectedToken = credential
        client?.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(
            QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build()
        )).build()) { result, details ->
            if (expectedToken != credential || !valid()) return@queryProductDetailsAsync
            val offers = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Keeps only offers whose base plan id is in basePlans; a product with no
                // subscription offers adds nothing.
                details.productDetailsList.flatMap { product ->
                    (product.subscriptionOfferDetails ?: emptyList())
                        .filter { it.basePlanId in basePlans }
                        .map { offer -> PlayOffer(product, offer) }
                }
            } else emptyList()
            // A failed query also empties the offer list.
            mutable.update { it.copy(busy = false, offers = offers, message = if (result.responseCode == BillingClient.BillingResponseCode.OK) null else "Subscription plans are unavailable. Try again.") }
        }
    }

    fun purchase(activity: Activity, offer: PlayOffer) {
        // Does nothing, without a message, if the session is stale or the client is not ready.
        if (!valid() || client?.isReady != true) return
        mutable.update { it.copy(busy = true, message = null) }
        val params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(accountId)
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(offer.product)
                    .setOfferToken(offer.offer.offerToken)
                    .build()))
            .build()
        // OK only means the flow opened; the outcome arrives later through the purchases listener
        // set in connect.
        val result = client!!.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) mutable.update { it.copy(busy = false, message = "Purchase could not start. Try again.") }
    }

    fun restore() {
        // With no ready client, this forces a config refresh, which connects and then restores.
        if (client?.isReady != true || !valid()) { foreground(force = true); return }
        val expectedToken = credential
        client?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, purchases ->
            if (expectedToken != credential || !valid()) return@queryPurchasesAsync
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach(::verify)
                // If purchases exist, busy stays set for verify to clear.
                if (purchases.isEmpty()) mutable.update { it.copy(busy = false, message = "No subscription to restore for this Play account.") }
            } else mutable.update { it.copy(busy = false, message = "Could not restore purchases. Try again.") }
        }
    }

    private fun verify(purchase: Purchase) {
        // Purchases of other products are ignored.
        if (!valid() || productId !in purchase.products) return
        // Pending purchases are not sent for verification.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            mutable.update { it.copy(busy = false, message = "Payment is pending. Access starts after confirmation.") }
            return
        }

        val token = purchase.purchaseToken
        // A purchase token already being verified is not sent again.
        if (!verifying.add(token)) return
        val expectedToken = credential
        mutable.update { it.copy(busy = true) }
        // The finally block removes the token even on failure or cancellation, so a later restore
        // can retry it.
        scope.launch {
            try {
                // The server's reply is not read; a failure surfaces as an exception caught below.
                app.api.call("sparks/play/verify", "POST", json("package_name" to "tz.co.julio.replica", "purchase_token" to token), credential = expectedToken)
                if (!valid() || expectedToken != credential) return@launch
                // Refreshed sparks data is stored under the "sparks" key.
                app.history.save("sparks", app.api.call("sparks", credential = expectedToken) as JSONObject)
                mutable.update { it.copy(busy = false, message = "Subscription verified. Refresh Sparks to use your extras.") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (valid() && expectedToken == credential) mutable.update { it.copy(busy = false, message = userMessage(error)) }
            } finally { verifying.remove(token) }
        }
    }
}
