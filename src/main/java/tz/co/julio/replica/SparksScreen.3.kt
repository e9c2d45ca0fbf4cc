/*
 * Appends the Sparks wallet sheet to a lazy list in a fixed order: a header with the balance, a
 * loading card while busy, an error card, the access status, the plans, the chosen plan,
 * redemption, features grouped by category, a show-all toggle, Play plans and, last, any pending
 * order. The mutable states passed in are shared with the helper composables, which read and write
 * them. The busy, error, show-all and order values read here decide which items exist, so changing
 * them changes the set of rows rather than just their contents.
 */
package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Builds the lazy list content of the Sparks wallet sheet.
fun LazyListScope.buildSparksWalletContent(
    credential: String,
    current: Boolean,
    balance: Long,
    active: Boolean,
    trialActive: Boolean,
    access: JSONObject?,
    trial: JSONObject?,
    orderState: androidx.compose.runtime.MutableState<JSONObject?>,
    historyReadyState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    dataState: androidx.compose.runtime.MutableState<JSONObject?>,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    plans: List<SparkAccessPlan>,
    chosen: SparkAccessPlan?,
    selectedMonthsState: androidx.compose.runtime.MutableIntState,
    inboxState: State<InboxModel?>,
    redemptionRequestState: androidx.compose.runtime.MutableState<String?>,
    redeemState: androidx.compose.runtime.MutableState<String?>,
    features: List<JSONObject>,
    showAllState: androidx.compose.runtime.MutableState<Boolean>,
    guideState: androidx.compose.runtime.MutableState<Boolean>,
    owned: List<String>,
    selectedState: androidx.compose.runtime.MutableState<String?>,
    scope: CoroutineScope,
    model: InboxModel,
    owner: Int,
    uri: UriHandler,
) {
    // The header is always the first item; the balance inside it comes from balanceHero, which is
    // given both the balance figure and dataState.
    item {
        Surface(shape = RoundedCornerShape(26.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.surfaceContainerLow))).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Icon(PhIcons.regular.sparkle, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary); Text("Sparks", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge) }
                Text("A little more Ciao. Your way.", style = MaterialTheme.typography.titleMedium)
                Text("Optional extras. Messaging, calls and privacy stay free.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)) {
                    balanceHero(balance = balance, dataState = dataState)
                }
            }
        }
    }
    // The loading card is added alongside the other items rather than replacing them, so the rest
    // of the sheet still renders while the busy flag is true.
    if (isBusy(busyState)) item {
        SparkLoadingCard()
    }

    // The error card exists only while readError returns a message, and it is handed the
    // credential and the same shared states that the order card receives.
    readError(errorState)?.let { message ->
        item {
            OutlinedCard(shape = RoundedCornerShape(18.dp)) {
                outlinedCardContent(message = message, scope = scope, model = model, current = current, busyState = busyState, owner = owner, orderState = orderState, historyReadyState = historyReadyState, credential = credential, dataState = dataState, errorState = errorState)
            }
        }
    }


    item {
        OutlinedCard(shape = RoundedCornerShape(20.dp)) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The check icon marks either paid access or a running trial; only when neither is
                // true does the sparkle appear.
                Icon(if (active || trialActive) PhIcons.regular.checkCircle else PhIcons.regular.sparkle, null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Paid access takes precedence over the trial, so when active and trialActive
                    // are both true the paid wording is shown.
                    Text(if (active) "Your Sparks access is active" else if (trialActive) "Your trial is active" else "Choose access that suits you", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    // The branches are ordered active, then not on trial, then on trial; optInt
                    // gives 0 when days_remaining is absent from the JSON.
                    Text(if (active) "${access?.optInt("days_remaining")} days remaining. Unused access is preserved when you extend." else if (!trialActive) "Ready features are included with access. Existing individual unlocks remain yours." else "${trial?.optInt("days_remaining")} trial days remaining. You can explore the available extras.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    item {
        SparkAccessPlansHeader()
    }

    // All plans share one lazy item, so the plan list is laid out as a single row of the list
    // rather than one row per plan.
    item { planList(plans = plans, chosen = chosen, current = current, busyState = busyState, selectedMonthsState = selectedMonthsState) }

    // Details, pricing against the balance and redemption controls appear only once a plan has
    // been chosen.
    chosen?.let { plan ->
        item {
            chosenPlanContent(current = current, balance = balance, plan = plan, busyState = busyState, inboxState = inboxState, redemptionRequestState = redemptionRequestState, redeemState = redeemState, active = active)
        }
    }

    item {
        redeemContent(scope = scope, model = model, current = current, features = features, busyState = busyState, credential = credential, owner = owner, dataState = dataState, errorState = errorState)
    }

    // Only the first six features are listed until the user asks for all of them.
    val shown = if (readShowAll(showAllState)) features else features.take(6)
    // take(6) runs before grouping, so a category can look shorter while collapsed; groupBy keeps
    // categories in first-seen order, e.g. features in X, Y, X give X with two cards, then Y with
    // one.
    shown.groupBy { feature -> feature.optString("category") }.forEach { (category, group) ->
        item(key = "category:$category") { Text(category, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) }
        // Keying cards by feature id lets rows keep their state when the list expands; ids must be
        // unique across all categories, because lazy list keys must be distinct.
        items(group, { it.optString("id") }) { feature ->
            SparkFeatureCard(feature, { guideState.value = true }, feature.optString("id") in owned, active || trialActive, current, isBusy(busyState), inboxState.value, dataState, { selectedState.value = feature.optString("id") })
        }
    }
    // With exactly six features take(6) already shows every one, so the toggle appears only from
    // seven upward.
    if (features.size > 6) item {
        TextButton(onClick = { writeShowAll(showAllState, !readShowAll(showAllState)) }, modifier = Modifier.fillMaxWidth()) { showAllLabel(features = features, showAllState = showAllState) }
    }
    // Play plans are shown on every build, whatever the access or trial state.
    item {
        PlayPlans(model)
    }
    // The order card is appended last and appears only while readOrder returns an order.
    readOrder(orderState)?.let { order ->
        item {
            orderContent(current = current, scope = scope, order = order, model = model, uri = uri, historyReadyState = historyReadyState, busyState = busyState, credential = credential, owner = owner, orderState = orderState, dataState = dataState, errorState = errorState)
        }
    }
}
