/*
 * Calls the wallet endpoints, turns their JSON into plan lists, dates and formatted numbers, and
 * draws parts of the wallet screen. unlockSpark posts a purchase and then fetches the wallet
 * again, so it returns the wallet as it stands after the purchase. redeemSparks returns the access
 * call's own answer. The composables only show state. SubscriptionPlanPicker passes the chosen
 * plan back through onSelect, and PlayPlans reads the billing state flow and hands buy and restore
 * taps to the billing object.
 */
package tz.co.julio.replica

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

// The wallet's backend calls. Each answers the wallet ({balance, trial, access, entitlements,
// features, access_plans}) as GET sparks does.
suspend fun ReplicaApi.sparks(session: SecureSession): JSONObject = call("sparks", expectedToken = session.token)

/** Unlocks one capability; every call is a new purchase request. */
suspend fun ReplicaApi.unlockSpark(credential: String?, feature: String): JSONObject {
    // The POST answer is discarded, and the returned wallet comes from the GET that follows. A new
    // random request id is made on each call, so calling this twice makes two purchases.
    // redeemSparks is different: its caller supplies the id.
    call("sparks/purchase", "POST", json("feature" to feature, "request_id" to UUID.randomUUID().toString()), expectedToken = credential)
    return call("sparks", expectedToken = credential)
}

/** Spends Sparks on months of access; the request id makes a repeat of the same request count once. */
suspend fun ReplicaApi.redeemSparks(credential: String?, months: Int, requestId: String): JSONObject =
    call("sparks/access", "POST", json("months" to months, "request_id" to requestId), expectedToken = credential)

/** The server's access plans, in its order. */
fun sparkAccessPlans(data: JSONObject?): List<SparkAccessPlan> =
    data?.optJSONArray("access_plans")?.objects().orEmpty().map { SparkAccessPlan(it.optInt("months"), it.optLong("sparks")) }.filter { it.months > 0 }

/** When access ends, in epoch milliseconds; null without a readable date. */
fun removalDate(access: JSONObject): Long? =
    access.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * Uses the phone's default locale for digit grouping, so 12345 may read "12,345" or "12 345".
 */
fun sparkNumber(value: Long): String = NumberFormat.getIntegerInstance().format(value)

/**
 * Both this extension and the top-level sparkNumber(Long) would compile to a static method taking
 * a long in the same file class. The distinct JVM name keeps the two signatures apart.
 */
@JvmName("sparkNumberOf")
fun Long.sparkNumber(): String = sparkNumber(this)

/**
 * The value is truncated to a Long only for the singular check. So 1 and 1.5 both read "1 day", 0
 * reads "0 days", and 2.5 reads "2.5 days".
 */
fun Number.pluralizedDays(): String = if (toLong() == 1L) "1 day" else "$this days"

@Composable
fun SubscriptionPlanPicker(plans: List<SparkAccessPlan>, selected: SparkAccessPlan?, onSelect: (SparkAccessPlan) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is marked when its plan equals selected, so passing null marks none. Tapping a
        // chip only reports the plan; the caller decides the new selection.
        plans.forEach { plan -> FilterChip(plan == selected, { onSelect(plan) }, label = { Text(plan.label) }) }
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon has no content description, so accessibility services read only the title and
        // body.
        Icon(icon, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, fontWeight = FontWeight.Bold)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Google Play's subscription offers for this account, with buy and restore; purchases are verified by the server. */
@Composable
fun PlayPlans(model: InboxModel) {
    // The screen recomposes on each new billing state, so the offers, busy flag and message always
    // show the latest emission.
    val store by model.app.billing.state.collectAsState()
    val activity = LocalActivity.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        store.offers.forEach { offer ->
            val price = offer.offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice.orEmpty()
            // A purchase needs an activity, so the tap does nothing when none is in the
            // composition. Every button is disabled while the store is busy.
            Button({ activity?.let { model.app.billing.purchase(it, offer) } }, Modifier.fillMaxWidth(), enabled = !store.busy) {
                Text("${offer.product.name} · $price")
            }
        }
        // Restore appears only once the store reports ready.
        if (store.ready) OutlinedButton({ model.app.billing.restore() }, Modifier.fillMaxWidth(), enabled = !store.busy) { Text(copyText("Restore purchases")) }
        if (store.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        store.message?.let { Text(copyText(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
