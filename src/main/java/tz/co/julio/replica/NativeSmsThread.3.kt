/*
 * Builds one SMS chat screen in Compose: a bottom-anchored message list paged from the carrier
 * store, a header, a selection bar, a composer and dialogs for permission, SIM choice, send
 * confirmation, held-message actions and deletion. `UnlockedSmsThread` creates all the
 * `MutableState` holders and hands them to the small private helpers, which only flip those
 * holders; most holders are keyed on the normalized number, so they reset when another chat opens.
 * A send goes through `smsSendClick`, which checks permission, then the SIM, then the part count
 * before staging an `SmsDraft`. `SmsSendConfirm` then clears that draft, marks the screen busy and
 * launches the actual send. Effects reload the first page whenever the store changes, mark it
 * read, follow the newest message and fetch older pages at the top.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Checks permission and SIM choice, then stages a draft for confirmation.
private fun smsSendClick(
    carrier: CarrierSms,
    refreshSims: () -> Unit,
    granted: MutableState<Boolean>,
    permission: MutableState<Boolean>,
    selectedSim: MutableState<SmsSim?>,
    chooseSim: MutableState<Boolean>,
    body: MutableState<String>,
    number: String,
    failure: MutableState<String?>,
    draft: MutableState<SmsDraft?>
) {
    // Permission is re-read on every click, because it can be granted or revoked outside this
    // screen after the holder was first set.
    granted.value = carrier.hasSendPermission()
    if (!granted.value) {
        // Without send permission only the explanation dialog opens, and the text stays as typed.
        permission.value = true
    } else if (selectedSim.value == null) {
        // With no SIM chosen yet, the chooser opens and the SIM list is reloaded so the dialog has
        // entries to show.
        chooseSim.value = true
        refreshSims()
    } else {
        // Any exception from `carrier.parts` lands in `onFailure` as the length message; a result
        // of 11 parts gives the 10-part message and stages no draft.
        runCatching { carrier.parts(body.value) }
            .onSuccess { parts ->
                if (parts > 10) {
                    failure.value = "Keep SMS to 10 parts or fewer. Carrier charges apply per part."
                } else {
                    // The composer's send button is only enabled when `SmsPolicy.number(number)`
                    // is non-null, and `selectedSim` was checked above; staging the draft only
                    // opens the confirmation dialog, and nothing is sent yet.
                    draft.value = SmsDraft(SmsPolicy.number(number)!!, body.value, selectedSim.value!!, parts)
                }
            }
            .onFailure {
                failure.value = "Use 1\u20131600 characters for SMS."
            }
    }
}

private fun smsAccessConfirm(
    requestSmsAccess: () -> Unit,
    permission: MutableState<Boolean>
) {
    // The dialog closes before the system permission request, so it doesn't stay on screen behind
    // it.
    permission.value = false
    requestSmsAccess()
}

@Composable
private fun SmsSimChoice(
    sim: SmsSim,
    carrier: CarrierSms,
    selectedSim: MutableState<SmsSim?>,
    chooseSim: MutableState<Boolean>
) {
    // The whole row and its radio button do the same three steps: take this SIM, persist it
    // through `rememberSim`, and close the chooser.
    TextButton(
        onClick = {
            selectedSim.value = sim
            carrier.rememberSim(sim)
            chooseSim.value = false
        }
    ) {
        // The radio button is marked by comparing ids, not by object equality, so a reloaded
        // `SmsSim` with the same id still shows as chosen.
        RadioButton(
            selected = selectedSim.value?.id == sim.id,
            onClick = {
                selectedSim.value = sim
                carrier.rememberSim(sim)
                chooseSim.value = false
            }
        )
        Text(sim.label)
    }
}

private fun allowPhoneState(
    activity: MainActivity,
    refreshSims: () -> Unit
) {
    // Once `requirePermissions` calls back, the SIM list is reloaded so the chooser can list the
    // SIMs.
    activity.requirePermissions(arrayOf("android.permission.READ_PHONE_STATE")) {
        refreshSims()
    }
}

@Composable
private fun SmsSendConfirm(
    canSend: Boolean,
    draft: MutableState<SmsDraft?>,
    onSubmitted: () -> Unit,
    scope: CoroutineScope,
    carrier: CarrierSms,
    conversation: String,
    confirmation: SmsDraft,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>
) {
    // The same check is repeated inside `onClick`, so a second tap before recomposition disables
    // the button can't launch a second send.
    TextButton(
        enabled = !busy.value && canSend,
        onClick = {
            if (!busy.value && canSend) {
                // Order matters: clearing the draft closes the dialog, and `busy` disables the
                // composer's send button and shows its spinner, both before the send coroutine
                // starts.
                draft.value = null
                busy.value = true
                onSubmitted()
                scope.launch { sendConfirmedSms(carrier, conversation, confirmation, body, failure, busy) }
            }
        }
    ) {
        Text(copyText("Send"))
    }
}

private fun forwardHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>,
    forwarding: MutableState<Boolean>
) {
    // The held message replaces any current selection instead of joining it, because the forward
    // route at the end forwards whatever `selection` holds.
    held.value = null
    selection.value = setOf(message.optString("id"))
    forwarding.value = true
}

private fun copyHeld(
    owner: Int,
    model: InboxModel,
    number: String,
    activity: MainActivity,
    message: JSONObject,
    held: MutableState<JSONObject?>
) {
    // Only copy while the same signed-in session owns an unlocked thread.
    if (owner == model.app.session.userId &&
        model.app.session.token != null &&
        !model.state.value.appLocked &&
        !model.app.smsPrivacy.locked(number)
    ) {
        // The text is copied only when the guard above passes; the sheet below closes either way.
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("SMS", message.optString("body")))
    }
    held.value = null
}

private fun selectHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>
) {
    // A one-item selection makes the selection bar appear, and further messages can then be added
    // to it.
    held.value = null
    selection.value = setOf(message.optString("id"))
}

private fun deleteHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>,
    confirmDelete: MutableState<Boolean>
) {
    // Besides selecting only this message, it opens the delete dialog, which counts and deletes
    // `selected` built from this selection.
    held.value = null
    selection.value = setOf(message.optString("id"))
    confirmDelete.value = true
}

@Composable
private fun SmsDeleteConfirm(
    selected: List<JSONObject>,
    provider: Boolean,
    activity: MainActivity,
    deleting: MutableState<Boolean>,
    scope: CoroutineScope,
    model: InboxModel,
    owner: Int,
    number: String,
    messages: MutableState<List<JSONObject>>,
    selection: MutableState<Set<String>>,
    confirmDelete: MutableState<Boolean>,
    carrier: CarrierSms,
    failure: MutableState<String?>
) {
    TextButton(
        // Provider messages can only be deleted while this app is the default SMS app.
        enabled = !deleting.value && selected.isNotEmpty() && (!provider || DefaultSms.active(activity)),
        onClick = {
            deleting.value = true
            scope.launch { deleteSelectedMessages(carrier, model, owner, number, selected, messages, selection, confirmDelete, failure, deleting) }
        }
    ) {
        // `deleting` is set before the coroutine is launched, so this spinner shows and both this
        // button and Cancel are disabled at once.
        if (deleting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(copyText("Delete"))
        }
    }
}

@Composable
private fun SmsDeleteDismiss(
    confirmDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    // Cancel stays disabled during a deletion, and the dialog's outside-tap dismiss below checks
    // the same flag.
    TextButton(
        enabled = !deleting.value,
        onClick = { confirmDelete.value = false }
    ) {
        Text(copyText("Cancel"))
    }
}

/**
 * One SMS chat: its messages (the newest at the bottom, older pages as it scrolls up), the held
 * message's actions, the selection with forward and delete, and the composer that sends through
 * the chosen SIM after a confirmation.
 */
@Composable
internal fun UnlockedSmsThread(state: InboxState, model: InboxModel, activity: MainActivity, number: String, initialBody: String, onData: () -> Unit, onSubmitted: () -> Unit, standalone: Boolean) {
    val carrier = model.app.carrierSms
    val owner = model.app.session.userId
    val scope = rememberCoroutineScope()
    // The canonical number keys the composer draft and every per-chat holder below, so two
    // spellings of one number share one chat state.
    val normalized = remember(number) { canonicalSmsNumber(activity, number) }
    // The contact name is used only when `smsDestination` was set for this exact raw number;
    // otherwise the number itself is the title.
    val name = model.smsDestination?.takeIf { it.second == number }?.first ?: number
    val body = rememberComposerDraft(model, composerDraftKey("sms", normalized), owner, initialBody)
    val sims = remember { mutableStateOf(emptyList<SmsSim>()) }
    val selectedSim = remember { mutableStateOf<SmsSim?>(null) }
    val busy = remember { mutableStateOf(false) }
    val permission = remember { mutableStateOf(false) }
    val granted = remember { mutableStateOf(carrier.hasSendPermission()) }
    val receiving = remember { mutableStateOf(carrier.hasReceivePermission()) }
    val chooseSim = remember { mutableStateOf(false) }
    // Holders keyed on `normalized` start fresh for each chat, while `sims`, `selectedSim`,
    // `busy`, `granted` and `deleting` carry over.
    val failure = remember(normalized) { mutableStateOf<String?>(null) }
    val draft = remember(normalized) { mutableStateOf<SmsDraft?>(null) }
    val selection = remember(normalized) { mutableStateOf(emptySet<String>()) }
    val confirmDelete = remember(normalized) { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val forwarding = remember(normalized) { mutableStateOf(false) }
    val held = remember(normalized) { mutableStateOf<JSONObject?>(null) }
    val messages = remember(normalized) { mutableStateOf(emptyList<JSONObject>()) }
    val older = remember(normalized) { mutableStateOf<SmsPosition?>(null) }
    val historyBusy = remember(normalized) { mutableStateOf(false) }
    val previousLast = remember(normalized) { mutableStateOf<String?>(null) }
    val profile = remember(normalized) { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The store's change signal is one of the keys of the first-page effect below, so each
    // emission reloads the page.
    val changes = carrier.store.changes.collectAsStateWithLifecycle()
    // Marking read goes up to the newest incoming message shown.
    val visibleThrough = remember(normalized) { derivedStateOf { messages.value.filter { it.optBoolean("incoming") }.maxOfOrNull { it.optLong("created") } ?: 0L } }
    val list = rememberLazyListState()
    // SMS access and the SIM list are requested once when the screen first composes.
    LaunchedEffect(Unit) { requestSmsAccess(carrier, scope, granted, receiving, sims, selectedSim, failure) }
    // A send with no carrier answer turns to "unknown" after ten minutes without new data.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.longValue = System.currentTimeMillis() } }
    // The first page again whenever the store or the device history changes.
    LaunchedEffect(normalized, owner, changes.value) {
        // Cancellation is rethrown, so a key change ends this run and the new one starts cleanly;
        // other errors show as text and leave the old messages in place.
        try {
            val page = withContext(Dispatchers.IO) { loadThreadPage(carrier, owner, normalized) }
            messages.value = page.messages
            older.value = page.next
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            failure.value = userMessage(error)
        }
        // Marking read also runs after a failed load, using whatever messages are currently shown.
        withContext(Dispatchers.IO) { markThreadRead(carrier, owner, normalized, visibleThrough) }
    }
    // `messages` holds the newest first, and with the reversed list index 0 sits at the bottom.
    val latest = messages.value.firstOrNull()
    LaunchedEffect(latest?.optString("id")) {
        // The check gets the previous newest id, the new one, whether it is incoming, and whether
        // the view is within one item of the bottom; the id is stored afterwards for the next
        // comparison.
        if (latest != null && shouldScrollSmsToLatest(previousLast.value, latest.optString("id"), latest.optBoolean("incoming"), list.firstVisibleItemIndex <= 1)) list.scrollToItem(0)
        previousLast.value = latest?.optString("id")
    }
    // Older messages load when the oldest shown comes into view.
    LaunchedEffect(list, normalized) {
        // In the reversed list the highest visible index is the oldest message, at the top of the
        // screen.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            if (last == null || last < messages.value.size - 1 || older.value == null || historyBusy.value) return@collect
            historyBusy.value = true
            try {
                val page = withContext(Dispatchers.IO) { loadOlderThreadPage(carrier, owner, activity, normalized, older) }
                // Older messages are appended after the current ones; `distinctBy` keeps the first
                // copy of any id that both pages contain.
                messages.value = (messages.value + page.messages).distinctBy { it.optString("id") }
                older.value = page.next
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failure.value = userMessage(error)
            } finally {
                historyBusy.value = false
            }
        }
    }
    val refresh = { refreshSims(scope, carrier, sims, selectedSim, failure) }
    // Selected ids are resolved against the loaded messages, so an id no longer loaded is left
    // out, and the order follows the list.
    val selected = messages.value.filter { it.optString("id") in selection.value }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only when the thread is not `standalone`.
            if (!standalone) IconButton(onData) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            Column(Modifier.weight(1f).clickable { profile.value = true }.padding(8.dp)) {
                Text(name, style = MaterialTheme.typography.titleMedium)
                if (name != number) Text(number, style = MaterialTheme.typography.bodySmall)
            }
            SmsHeaderActions(number, model, activity)
        }
        if (selection.value.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${selection.value.size} ${copyText("selected")}", Modifier.weight(1f))
            TextButton({ forwarding.value = true }) { Text(copyText("Forward")) }
            // This opens the same delete dialog as the held-message action, but for the whole
            // selection.
            TextButton({ confirmDelete.value = true }) { Text(copyText("Delete")) }
            TextButton({ selection.value = emptySet() }) { Text(copyText("Cancel")) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), list, reverseLayout = true, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val item = UnlockedSmsThreadItem(messages.value, now, deleting, selection, held, failure)
            // Keying by message id keeps each row's identity when older pages are appended or the
            // first page reloads.
            items(messages.value.size, key = { messages.value[it].optString("id") }) { item(this, it) }
        }
        failure.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Senders without a phone number, such as a bank's name, can't be answered.
        val replyable = SmsPolicy.number(number) != null
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Editing the text clears any shown error.
            OutlinedTextField(body.value, { body.value = it; failure.value = null }, Modifier.weight(1f), enabled = replyable, placeholder = { Text(copyText("SMS")) })
            IconButton(
                { smsSendClick(carrier, refresh, granted, permission, selectedSim, chooseSim, body, number, failure, draft) },
                enabled = replyable && !busy.value && body.value.isNotBlank(),
            ) { if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(PhIcons.regular.send, copyText("Send SMS")) }
        }
    }
    if (permission.value) AlertDialog(
        onDismissRequest = { permission.value = false },
        title = { Text(copyText("Allow SMS permission before sending.")) },
        confirmButton = {
            TextButton({
                smsAccessConfirm({
                    // Send and receive permissions are requested together, and the callback
                    // repeats the start-up access request so `granted`, `receiving` and the SIMs
                    // update.
                    activity.requirePermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)) {
                        requestSmsAccess(carrier, scope, granted, receiving, sims, selectedSim, failure)
                    }
                }, permission)
            }) { Text(copyText("Allow")) }
        },
        dismissButton = { TextButton({ permission.value = false }) { Text(copyText("Cancel")) } },
    )
    if (chooseSim.value) AlertDialog(
        onDismissRequest = { chooseSim.value = false },
        title = { Text(copyText("Choose a SIM")) },
        text = {
            Column {
                sims.value.forEach { SmsSimChoice(it, carrier, selectedSim, chooseSim) }
                // An empty SIM list offers the phone-state request instead, which reloads the
                // SIMs.
                if (sims.value.isEmpty()) TextButton({ allowPhoneState(activity, refresh) }) { Text(copyText("Allow phone access to see your SIMs")) }
            }
        },
        confirmButton = { TextButton({ chooseSim.value = false }) { Text(copyText("Cancel")) } },
    )
    draft.value?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { draft.value = null },
            title = { Text(copyText("Send SMS?")) },
            text = { Text("${confirmation.number} · ${confirmation.sim.label} · ${confirmation.parts} ${copyText(if (confirmation.parts == 1) "part" else "parts")}. ${copyText("Carrier charges may apply.")}") },
            confirmButton = { SmsSendConfirm(granted.value, draft, onSubmitted, scope, carrier, "carrier", confirmation, body, busy, failure) },
            dismissButton = { TextButton({ draft.value = null }) { Text(copyText("Cancel")) } },
        )
    }
    // A held message opens the glass action sheet; every action closes it again by clearing
    // `held`.
    held.value?.let { message ->
        GlassActions(model, { held.value = null }) {
            GlassActionRow(copyText("Forward"), PhIcons.regular.forward) { forwardHeld(message, held, selection, forwarding) }
            GlassActionRow(copyText("Copy"), PhIcons.regular.contentCopy) { copyHeld(owner, model, number, activity, message, held) }
            GlassActionRow(copyText("Select"), PhIcons.regular.checklist) { selectHeld(message, held, selection) }
            GlassActionRow(copyText("Delete"), PhIcons.regular.delete, danger = true) { deleteHeld(message, held, selection, confirmDelete) }
        }
    }
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { if (!deleting.value) confirmDelete.value = false },
        title = { Text(copyText("Delete SMS?")) },
        text = { Text("${selected.size} ${copyText("SMS from this chat are deleted on this phone.")}") },
        confirmButton = { SmsDeleteConfirm(selected, selected.any { it.optLong("provider_id", -1) > 0 }, activity, deleting, scope, model, owner, number, messages, selection, confirmDelete, carrier, failure) },
        dismissButton = { SmsDeleteDismiss(confirmDelete, deleting) },
    )
    // Leaving the forward route also clears the selection, so the selection bar disappears.
    if (forwarding.value) SmsForwardRoute(selected, model, number, body.value) { forwarding.value = false; selection.value = emptySet() }
    // Tapping the title opens the person's profile for this name and number.
    if (profile.value) SmsPersonProfile(name, number, null, model, activity) { profile.value = false }
}
