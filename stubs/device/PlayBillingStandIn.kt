// Stand-in for Google Play's billing service behind the Play Billing Library, which needs the Play Store
// app and Google's servers: a BillingClient that connects at once, sells the subscriptions a test lists,
// and owns no purchase. The Play purchase sheet that launchBillingFlow opens waits for the test: only the
// test's own call pays (a purchase Google then keeps on record, for the backend to verify) or cancels it.
// Tests name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

/**
 * Builds a client whose answers all come from the companion's process-wide state: the catalogue
 * that sell fills, the purchases that pay records, and the one purchase sheet showing. The Play
 * Store client is never reached. Most answers are posted to the main looper. reset clears that
 * state between tests.
 */
@Implements(BillingClient.Builder::class, isInAndroidSdk = false)
class PlayBillingStandIn {
    @RealObject private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder = builder.also { this.listener = listener }

    @Implementation
    fun build(): BillingClient = PlayStoreClient(checkNotNull(listener) { "A BillingClient needs its purchases listener." })

    private class Flow(val listener: PurchasesUpdatedListener, val product: ProductDetails, val account: String)

    private class PlayStoreClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
        private var connected = false
        private fun ok() = result(BillingResponseCode.OK)
        private fun unsupported() = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

        override fun isReady() = connected
        override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
        override fun startConnection(listener: BillingClientStateListener) {
            connected = true
            main { listener.onBillingSetupFinished(ok()) }
        }
        override fun endConnection() { connected = false }
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
            // Play answers only the products the params list; this ignores the params and returns
            // every product on sale.
            val products = catalogue.distinctBy { it.getString("product") }.map { product(it) }
            main { listener.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(products, emptyList())) }
        }
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
            // The params' product type is ignored, and each Purchase gets an empty signature where
            // Play's carry one.
            val owned = purchases.values.map { Purchase(it.toString(), "") }
            main { listener.onQueryPurchasesResponse(ok(), owned) }
        }
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED)
            // The library's own names (8.0.0) for the offer's product and the obfuscated account id.
            val product = (params.zzk().first() as BillingFlowParams.ProductDetailsParams).zza()
            showing = Flow(listener, product, params.zze().orEmpty())
            return ok()
        }
        // Play answers OK for the features it supports; here no feature is supported.
        override fun isFeatureSupported(feature: String) = unsupported()
        // Play acknowledges the purchase; here acknowledging and consuming always fail as
        // unsupported, so a recorded purchase keeps acknowledged false.
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(unsupported())
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = listener.onConsumeResponse(unsupported(), "")
        override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) = unsupported()
        override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener) = unsupported()
        override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener) = unsupported()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = listener.onAlternativeBillingOnlyTokenResponse(unsupported(), null)
        override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = listener.onExternalOfferReportingDetailsResponse(unsupported(), null)
        override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = listener.onBillingConfigResponse(unsupported(), null)
        override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = listener.onAlternativeBillingOnlyAvailabilityResponse(unsupported())
        override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = listener.onExternalOfferAvailabilityResponse(unsupported())
    }

    companion object {
        // The subscriptions on sale ({product, name, plan, price}), this Play account's purchases by token, and
        // the purchase sheet showing, if any.
        private val catalogue = ArrayList<JSONObject>()
        private val purchases = ConcurrentHashMap<String, JSONObject>()
        @Volatile private var showing: Flow? = null

        val purchaseShowing: Boolean get() = showing != null

        /** Puts a subscription's base plan on sale, at a price as Play shows it. */
        fun sell(product: String, name: String, plan: String, price: String) {
            catalogue += JSONObject().put("product", product).put("name", name).put("plan", plan).put("price", price)
        }

        /** Google's record of a purchase by its token, as the Play Developer API answers the backend; null if none. */
        fun record(token: String): JSONObject? = purchases[token]

        /** The person pays on the Play sheet: Play keeps the purchase and hands it to the app. */
        fun pay(state: Int = Purchase.PurchaseState.PURCHASED) = close { flow ->
            val token = UUID.randomUUID().toString()
            val purchase = JSONObject().put("orderId", "GPA.${token.take(8)}").put("packageName", "tz.co.julio.replica")
                .put("productIds", JSONArray().put(flow.product.productId)).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", if (state == Purchase.PurchaseState.PENDING) 4 else 0).put("purchaseToken", token)
                .put("obfuscatedAccountId", flow.account).put("acknowledged", false).put("autoRenewing", true)
            purchases[token] = purchase
            flow.listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), listOf(Purchase(purchase.toString(), "")))
        }

        /** The person closes the Play sheet without paying. */
        fun cancel() = close { it.listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null) }

        private fun close(answer: (Flow) -> Unit) {
            val flow = checkNotNull(showing) { "No Play purchase sheet is showing." }
            showing = null
            main { answer(flow) }
        }

        @Resetter @JvmStatic
        fun reset() {
            catalogue.clear()
            purchases.clear()
            showing = null
        }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

        private fun main(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

        // A product as Play describes it: the subscription with one offer per base plan on sale.
        private fun product(id: JSONObject): ProductDetails {
            val offers = JSONArray()
            // Each plan is priced at 0 micros in TZS, monthly and renewing without end, whatever
            // price the test gave; only formattedPrice carries that price.
            catalogue.filter { it.getString("product") == id.getString("product") }.forEach { plan ->
                offers.put(JSONObject().put("basePlanId", plan.getString("plan")).put("offerIdToken", "${plan.getString("product")}:${plan.getString("plan")}")
                    .put("offerTags", JSONArray()).put("pricingPhases", JSONArray().put(JSONObject().put("formattedPrice", plan.getString("price"))
                        .put("priceAmountMicros", 0).put("priceCurrencyCode", "TZS").put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0))))
            }
            val json = JSONObject().put("productId", id.getString("product")).put("type", BillingClient.ProductType.SUBS).put("title", id.getString("name"))
                .put("name", id.getString("name")).put("description", "").put("packageName", "tz.co.julio.replica").put("subscriptionOfferDetails", offers)
            return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json.toString())
        }
    }
}
