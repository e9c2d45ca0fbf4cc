/*
 * Builds the Sparks wallet sheet: a balance card, trial and ad-free status cards, a plan picker
 * that spends Sparks on ad-free days, outside-purchase links, and a catalogue of ready
 * capabilities that can be unlocked or whose finished results can be opened. A saved copy is read
 * when the sheet opens and a network refresh follows; both land in one JSON state holder that
 * every section reads during composition. The unlock and redeem requests replace that state with
 * the server's reply and save it again. Each network result is applied only after checking that
 * the session and lock state captured at opening still hold. Three dialogs (guide, unlock, redeem)
 * open when their nullable holders are set, and one shared busy flag disables conflicting actions
 * while a request runs.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import java.util.UUID

/**
 * All sheet state lives in remembered holders, so closing and reopening the sheet starts over with
 * no selection and a new redemption id. The balance, the status cards and the catalogue are all
 * read from `data` on each recomposition, so code that replaces `data` updates the whole sheet at
 * once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparksWalletSheet(model: InboxModel, dismiss: () -> Unit) {
    // Holds the latest sparks JSON, first from saved history and then from the server. Null means
    // nothing is known yet, and that is what shows the loading spinner.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Shared by reload, unlock and redeem. While it is true, the Activate, Unlock and catalogue
    // buttons are disabled and both confirmation dialogs refuse to be dismissed.
    val busy = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val order = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    val inbox by model.state.collectAsStateWithLifecycle()
    // Snapshot the user and token that opened this sheet; results are only applied
    // while that same session is still current.
    val owner = remember { model.app.session.userId }
    val credential = remember { model.app.session.token }
    val historyReady = remember { mutableStateOf(false) }
    // Holds the plan waiting for confirmation in the redeem dialog; a non-null value opens that
    // dialog.
    val redeem = remember { mutableStateOf<SparkAccessPlan?>(null) }
    // Stores the chosen plan's months rather than its position, so the choice survives a reordered
    // plan list. It starts at 1.
    val selectedMonths = remember { mutableIntStateOf(1) }
    // Request id sent with a redemption. It is kept across failed attempts, so a retry of the same
    // redemption reuses it, and it is replaced only after a confirmed success.
    val redemptionRequest = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val showAll = remember { mutableStateOf(false) }
    val guide = remember { mutableStateOf<JSONObject?>(null) }
    // Recomputed on every recomposition. It is true only while the signed-in user and token still
    // match the snapshot taken when the sheet opened, and the app is not locked. Every network
    // result below is applied only when isCurrent() confirms the same as the result arrives.
    val current = owner == model.app.session.userId && credential == model.app.session.token && !inbox.appLocked
    // Unlike `current`, which uses the `inbox` value collected in the composition that built a
    // lambda, this reads `model.state.value` when it is called. A coroutine resuming after a
    // network call therefore sees the lock state as it is at that moment.
    fun isCurrent() = owner == model.app.session.userId && credential == model.app.session.token && !model.state.value.appLocked

    // Fetches sparks with the live session. If the snapshot still holds, it replaces data, clears
    // busy and the pending order, saves the result and asks the model to refresh. If the session
    // changed meanwhile, the result is dropped and nothing is saved.
    suspend fun reload() {
        runCatching { model.app.api.sparks(model.app.session) }
            .onSuccess { fresh ->
                if (isCurrent()) {
                    data.value = fresh
                    busy.value = false
                    order.value = null
                    // Saved under the owner snapshot, the same key the launch effect reads from,
                    // so each user gets their own copy.
                    model.app.history.save("sparks", fresh, owner)
                    historyReady.value = true
                    model.refresh()
                }
            }
            .onFailure {
                if (isCurrent()) {
                    busy.value = false
                    order.value = null
                    // historyReady tells whether a saved or earlier fetched copy is already on
                    // screen, so the message says stale data is shown instead of claiming nothing
                    // is available.
                    error.value = if (historyReady.value) "Showing saved Sparks — refresh when online."
                    else "Reading Sparks unavailable."
                }
            }
    }

    // Keyed by the remembered owner, so it runs once per sheet. The saved copy is shown before the
    // network call, which keeps the sheet usable offline.
    LaunchedEffect(owner) {
        data.value = model.app.history.read("sparks", owner)
        historyReady.value = data.value != null
        reload()
    }
    val plans = sparkAccessPlans(data.value)
    // Falls back to the first plan when none has the chosen months. For example, selectedMonths 1
    // with plans for 3 and 6 months selects the 3-month entry. The result is null only when there
    // are no plans.
    val plan = plans.find { it.months == selectedMonths.intValue } ?: plans.firstOrNull()
    // A missing data object shows 0, and so does a missing key, because optLong yields 0 for it.
    val balance = data.value?.optLong("balance") ?: 0L
    val access = data.value?.optJSONObject("access")
    val trial = data.value?.optJSONObject("trial")
    // Comparing with true turns a missing object into false.
    val active = access?.optBoolean("active") == true
    val trialActive = trial?.optBoolean("active") == true
    val owned = data.value?.optJSONArray("entitlements")
        ?.let { array -> (0 until array.length()).map { array.optString(it) } }
        .orEmpty()
    // Only features whose status is exactly "ready" are listed; any other status, including a
    // missing one, hides the entry.
    val features = data.value?.optJSONArray("features")?.objects().orEmpty()
        .filter { it.optString("status") == "ready" }
    // Skipping the partially expanded state makes the sheet open fully, matching the column's 92%
    // height below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(dismiss, sheetState = sheetState) {
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(.92f).navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text("Sparks", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
                Text("Optional credit for future Aquasparks capabilities. Julio features stay complete; nothing is time limited.")
            }
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    shape = RoundedCornerShape(28.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(22.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Balance", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(
                                sparkNumber(balance),
                                fontSize = 34.sp,
                                lineHeight = 38.sp,
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The free-access wording covers both paid access and an active trial.
                            Text(
                                if (active || trialActive) "Sparks free access is renewing automatically."
                                else "No unconfirmed Spark credit is shown.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Icon(
                            Icons.Default.AutoAwesome,
                            null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(44.dp)
                        )
                    }
                }
            }
            // The trial card appears whenever a trial object exists, even after the trial has
            // ended.
            if (trial != null) item {
                ElevatedCard(shape = RoundedCornerShape(24.dp)) {
                    Row(
                        Modifier.padding(18.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (trialActive) "Early Sparks access is active" else "Early Sparks trial verified",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            // Null unless the trial is active with a positive count. An inactive
                            // trial reporting 5 days and an active one reporting 0 both show the
                            // "ended" text.
                            val daysRemaining = trial.optLong("days_remaining")
                                .takeIf { trialActive && it > 0 }
                            Text(
                                if (daysRemaining == null) "The verified trial already ended; free Sparks continue automatically."
                                else "${daysRemaining.pluralizedDays()} remaining · then free Sparks continue automatically."
                            )
                        }
                        Icon(Icons.Default.Verified, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            if (access != null) {
                // The result of removalDate is passed to Date as epoch milliseconds and formatted
                // in the device's medium date style. When there is no date, the sentence uses a
                // generic phrase.
                val removal = removalDate(access)
                    ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)) }
                    ?: "the confirmed removal date"
                item {
                    ElevatedCard(shape = RoundedCornerShape(24.dp)) {
                        Row(
                            Modifier.padding(18.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Remove ads now", fontWeight = FontWeight.Bold)
                                Text(
                                    "Remains active until $removal · managed by the server; no device timer or manual renewal",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // A disabled chip used only as a status label; its click handler does
                            // nothing.
                            AssistChip(
                                onClick = {},
                                enabled = false,
                                label = {
                                    Text(
                                        if (access.optBoolean("active")) "Active"
                                        else "No active removal"
                                    )
                                }
                            )
                        }
                    }
                }
            }
            item {
                Text(
                    if (active || trialActive) "Ad-free status" else "Activate or extend an ad-free status",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            item {
                Card(shape = RoundedCornerShape(24.dp)) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Extension length",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                            // Selecting stores the plan's months, and plan is recomputed from them
                            // on the next recomposition.
                            SubscriptionPlanPicker(
                                plans = plans,
                                selected = plan,
                                onSelect = { selectedMonths.intValue = it.months }
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    plan?.label ?: "Ad-free days",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "${plan?.days?.pluralizedDays() ?: "Sparks days"} · Sparks access",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Shows 0 Sparks when there is no plan.
                            Text(
                                sparkNumber(plan?.sparks ?: 0),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Black
                            )
                        }
                        // Only opens the confirmation dialog; nothing is spent until Spend Sparks
                        // is pressed there.
                        Button(
                            onClick = { redeem.value = plan },
                            enabled = plan != null && !busy.value,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.Diamond, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Activate access", fontWeight = FontWeight.Bold)
                        }
                        Text(
                            "A one-time use of Sparks, not an automatic renewal. Days are preserved if access or the verified trial is still active.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            item { PlayPlans(model) }
            item {
                ElevatedCard {
                    Column(Modifier.padding(18.dp)) {
                        Text("Can’t use Google Play?", fontWeight = FontWeight.Bold)
                        Text(
                            "After an external purchase is confirmed, the server records the ad-free days. Julio neither processes nor displays any card details.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    // openUri throws when no app can handle the link. That failure
                                    // is silently swallowed here, whereas the result links further
                                    // down report it through error.
                                    uri.openUri("https://account.example/sparks")
                                }
                            },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        ) { Text("Open account.example") }
                    }
                }
            }
            item { Text("Sparks catalogue", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            // The error row can sit beside saved data: a failed reload after a saved copy was read
            // shows this message above the saved catalogue.
            if (error.value != null) item { Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error) }
            // The spinner shows only while no data exists at all. Once data exists, an empty
            // catalogue shows the empty state instead.
            if (data.value == null) item {
                Box(
                    Modifier.fillMaxWidth().height(220.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }
            if (features.isEmpty() && data.value != null) item {
                EmptyState(
                    Icons.Default.Diamond,
                    "No Sparks capabilities ready",
                    "Julio keeps unfinished or unconfirmed capabilities hidden until it can process them locally."
                )
            }
            // The collapsed view shows the first two features; the toggle below appears only when
            // there are more than two.
            val visible = if (showAll.value) features else features.take(2)
            // The feature id is the lazy key, so ids must be unique among ready features, because
            // LazyColumn rejects duplicate keys. Features missing an id all share the empty key.
            items(visible, key = { it.optString("id") }) { item ->
                val last = item.optJSONObject("last_run")
                // Shadows the outer access object. A result link is offered only when the last run
                // completed with target "processed" and the URL uses the https scheme. A missing
                // access_url gives an empty string whose parsed scheme is null, so no link is
                // shown.
                val access = last?.optString("access_url")?.takeIf {
                    last.optString("status") == "completed" &&
                        last.optString("target") == "processed" &&
                        Uri.parse(it).scheme == "https"
                }
                // Features tagged with the ad-free capability get an unavailable note and disabled
                // actions, since ServiceCard hides its buttons whenever result is set.
                val requestsPrivateEntitlement =
                    item.optJSONArray("capabilities")?.contains("julio_ad_free") == true
                // True when the last run's id matches a service the inbox is still creating; the
                // card then shows a disabled preparing chip instead of buttons. A missing last run
                // gives false through the == true comparison.
                val ours = last?.optString("id")?.let { id ->
                    inbox.creatingServices.any { it.id == id }
                } == true
                ServiceCard(
                    name = item.optString("name"),
                    price = sparkNumber(item.optLong("price_sparks")),
                    enabled = current && !busy.value && !requestsPrivateEntitlement && !ours,
                    onOpen = { guide.value = item },
                    onAdd = { selected.value = item },
                    result =
                        if (requestsPrivateEntitlement) "This capability is currently unavailable." else null,
                    working = ours,
                    open = if (access != null) {
                        {
                            // Unlike the outside-purchase link, a failure here is reported through
                            // error, which appears in the catalogue section.
                            runCatching { uri.openUri(access) }
                                .onFailure {
                                    error.value = "Could not open that official result."
                                }
                        }
                    } else null
                )
            }
            if (features.size > 2) item {
                TextButton(
                    onClick = { showAll.value = !showAll.value },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (showAll.value) "Show fewer" else "Show all ${features.size}") }
            }
            // The extras receive the same JSON, so they follow the same refreshes and can see null
            // before the first load.
            item { SparksExtras(model, data.value) }
        }
    }
    // Guide
    guide.value?.let { shown ->
        AlertDialog(
            onDismissRequest = { guide.value = null },
            confirmButton = { TextButton({ guide.value = null }) { Text("Close") } },
            icon = { Icon(Icons.Default.AutoAwesome, null) },
            title = { Text(shown.optString("name")) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        Text(
                            "Julio records confirmed status and the minimum metadata for your official result; never your message or recording."
                        )
                    }
                    // Instructions are numbered from 1 in array order. A missing array leaves only
                    // the privacy note.
                    shown.optJSONArray("instructions")?.let { a ->
                        items(a.length()) { Text("${it + 1}. ${a.optString(it)}") }
                    }
                }
            }
        )
    }
    // Unlock
    selected.value?.let { shown ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) selected.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // busy is set before the request, and the old error is cleared so a
                            // stale message does not linger during a retry.
                            busy.value = true
                            error.value = null
                            // Uses the token captured when the sheet opened, not the live session
                            // token. Together with the isCurrent check afterward, a reply meant
                            // for a replaced session is discarded.
                            runCatching { model.app.api.unlockSpark(credential, shown.optString("id")) }
                                .onSuccess { fresh ->
                                    if (isCurrent()) {
                                        // The unlock reply replaces the whole sparks payload, so
                                        // balance and catalogue update together, and it becomes
                                        // the new saved copy. On failure the dialog stays open and
                                        // the message appears in the catalogue list, not in the
                                        // dialog.
                                        data.value = fresh
                                        model.app.history.save("sparks", fresh, owner)
                                        selected.value = null
                                    }
                                }
                                .onFailure { if (isCurrent()) error.value = "Could not unlock that capability." }
                            // runCatching absorbs the failure, so busy is reset after both
                            // outcomes, including when the result was discarded.
                            busy.value = false
                        }
                    },
                    enabled = current && !busy.value
                ) { Text("Unlock") }
            },
            dismissButton = {
                TextButton(
                    onClick = { selected.value = null },
                    enabled = !busy.value
                ) { Text("Close") }
            },
            icon = { Icon(Icons.Default.Diamond, null) },
            title = { Text(shown.optString("name")) },
            text = { Text("Unlock for ${sparkNumber(shown.optLong("price_sparks"))} Sparks?") }
        )
    }
    // Redeem
    redeem.value?.let { selectedPlan ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) redeem.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            error.value = null
                            runCatching {
                                // Sends the plan's months and the current request id. After a
                                // failure the id is unchanged, so pressing again resends the same
                                // id.
                                model.app.api.redeemSparks(credential, selectedPlan.months, redemptionRequest.value)
                            }
                                .onSuccess { fresh ->
                                    if (isCurrent()) {
                                        data.value = fresh
                                        model.app.history.save("sparks", fresh, owner)
                                        // A fresh id is drawn only after success, so the next
                                        // redemption is distinct from the one just confirmed.
                                        redemptionRequest.value = UUID.randomUUID().toString()
                                        redeem.value = null
                                    }
                                }
                                .onFailure { if (isCurrent()) error.value = "Could not activate Sparks access." }
                            busy.value = false
                        }
                    },
                    enabled = current && !busy.value && !inbox.appLocked
                ) { Text("Spend Sparks") }
            },
            dismissButton = {
                TextButton({ redeem.value = null }, enabled = !busy.value) {
                    Text("Close")
                }
            },
            icon = { Icon(Icons.Default.Diamond, null) },
            title = { Text(if (active) "Extend Sparks access" else "Activate Sparks access") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "${selectedPlan.days} days · ${sparkNumber(selectedPlan.sparks)} Sparks",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "This spends Sparks once. It does not start an automatic renewal. Remaining access or trial days are preserved.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // The redeem dialog shows the shared error inline, so a failure is visible
                    // while the dialog is still open.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}

/**
 * Full-screen entry point that reuses the sheet and closes through the model's closeSparks.
 */
@Composable
fun SparksWalletScreen(model: InboxModel) {
    SparksWalletSheet(model, model::closeSparks)
}

/**
 * Renders one catalogue row in one of three states. While working, it shows a disabled preparing
 * chip. With no result, it shows Unlock (onAdd) and Open (onOpen) buttons gated by enabled. With a
 * result, both buttons are hidden and the result text appears below. The "Open official result"
 * button depends only on open and ignores enabled, so a finished result stays reachable while
 * other actions are disabled.
 */
@Composable
fun ServiceCard(
    name: String,
    price: String,
    enabled: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    working: Boolean = false,
    result: String? = null,
    open: (() -> Unit)? = null,
    error: String? = null
) = ElevatedCard(
    Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(24.dp)
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("$price Sparks", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            if (working) {
                AssistChip(
                    onClick = onOpen,
                    label = { Text("Preparing result…") },
                    enabled = false
                )
            } else if (result == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = onAdd,
                        enabled = enabled,
                        modifier = Modifier.padding(end = 8.dp)
                    ) { Text("Unlock") }
                    Button(onClick = onOpen, enabled = enabled) { Text("Open") }
                }
            }
        }
        if (result != null) Text(result)
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // Shown under any of the three states, including working, whenever an open action is
        // supplied.
        if (open != null) Button(
            onClick = open,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Open official result") }
    }
}
