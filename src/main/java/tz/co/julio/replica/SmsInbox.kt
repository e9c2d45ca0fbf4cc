/*
 * Renders the SMS tab either as one open chat or as the conversation list. When the model holds a
 * destination, the thread replaces everything and the composable returns early. Otherwise the
 * owner and three change flows key an effect that reloads the first page and unread counts off the
 * main thread, and a scroll watcher fetches older pages once the last row shows. Rows, the options
 * menu and the dialogs share the same remembered state holders, and the first number in options
 * decides which menu or dialog is on screen.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The SMS tab: the phone's SMS conversations with this phone's own copies, newest first and paged,
 * or the chat the model opened. While a forward is under way the list picks its recipient.
 */
@Composable
internal fun SmsInbox(model: InboxModel, state: InboxState, activity: MainActivity) {
    // Called before the early return, so history observation stays active both in a chat and on
    // the list.
    ObserveSmsHistory(activity, model)
    val destination = model.smsDestination
    // While a chat is open the list below is not composed, so its remembered state is dropped and
    // the list reloads from the first page when the chat closes; the refresh callback asks the
    // store to reread the phone's history.
    if (destination != null) {
        NativeSmsThread(state, model, activity, destination.second, destination.third, { model.closeSms() }, { model.app.carrierSms.store.refreshDeviceHistory() })
        return
    }
    // With no user the owner is 0, and loading still runs for it.
    val owner = state.user?.optInt("id") ?: 0
    // These three values are used only as effect keys below, so any store, block or privacy change
    // reruns the first-page load.
    val changes by model.app.carrierSms.store.changes.collectAsStateWithLifecycle()
    val blocks by model.app.smsBlocks.changes.collectAsStateWithLifecycle()
    val privacy by model.app.smsPrivacy.changes.collectAsStateWithLifecycle()
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val next = remember { mutableStateOf<SmsPosition?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val options = remember { mutableStateOf(emptyList<String>()) }
    val names = remember { mutableStateOf(emptyMap<String, String>()) }
    val unread = remember { mutableStateOf(emptyMap<String, Int>()) }
    val discovered = remember { mutableStateOf(emptySet<String>()) }
    var blockedList by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val forward = model.smsForwardDraft
    // A key change cancels the running load and starts again, and the new page replaces any older
    // pages already appended along with the paging position.
    LaunchedEffect(owner, changes, blocks, privacy) {
        loading.value = true
        try {
            val page = withContext(Dispatchers.IO) { model.app.carrierSms.inboxPage(owner) }
            messages.value = page.messages
            next.value = page.next
            historyError.value = null
            // Counts load after the page; if they fail, the new page stays shown and the error
            // text appears with it.
            unread.value = withContext(Dispatchers.IO) { model.app.carrierSms.unreadCounts(owner) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            historyError.value = userMessage(error)
        } finally {
            loading.value = false
        }
    }
    val list = rememberLazyListState()
    // Built once with the state holders themselves, not their values, so later calls see the
    // current messages and paging position.
    val loadOlder = remember { LoadOlderHistory(loadingOlder, loading, model, state, next, messages, historyError) }
    LaunchedEffect(list) {
        // With 20 rows, reaching index 19 asks for older messages; nothing is asked once next is
        // null.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { last ->
            if (last != null && last >= messages.value.size - 1 && next.value != null) loadOlder(this)
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { DefaultSmsPreference(activity, model, compact = true) }
            IconButton({ reporting = true }) { Icon(PhIcons.regular.flag, copyText("Report SMS sender")) }
            IconButton({ picking = true }) { Icon(PhIcons.Default.AddressBook, copyText("SMS contacts")) }
            IconButton({ blockedList = true }) { Icon(PhIcons.regular.block, copyText("Blocked SMS contacts")) }
        }
        if (forward != null) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(copyText("Choose an SMS chat to forward to"), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // Cancelling goes back to the chat the text came from, with its unsent text.
            TextButton({ model.cancelSmsForward(); model.openSms(forward.number, forward.number, forward.body) }) { Text(copyText("Cancel")) }
        }
        historyError.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // The empty text shows only after loading ends without an error, so it stays hidden during
        // the first load.
        if (!loading.value && messages.value.isEmpty() && historyError.value == null) {
            Text(copyText("No SMS yet."), Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxSize(), list) {
            // Rows are keyed by number, so a page must hold one row per number; LazyColumn rejects
            // a repeated key.
            items(messages.value.size, key = { messages.value[it].optString("number") }) {
                SmsInboxItem(messages.value, model, forward, options, names, unread, discovered)(this, it)
            }
        }
    }
    // Only the first number in options gets a menu; clearing the list closes the menu and any
    // dialog opened from it.
    options.value.firstOrNull()?.let { number ->
        var action by remember(number) { mutableStateOf("") }
        if (action.isEmpty()) GlassActions(model, { options.value = emptyList() }) {
            GlassActionRow(copyText("Contact profile"), PhIcons.regular.person) { action = "profile" }
            GlassActionRow(copyText("Block SMS contact"), PhIcons.regular.block) { action = "block" }
            GlassActionRow(copyText("Report SMS sender"), PhIcons.regular.flag) { action = "report" }
            GlassActionRow(copyText("Delete conversation"), PhIcons.regular.delete, danger = true) { action = "delete" }
        }
        val close = { options.value = emptyList() }
        when (action) {
            "profile" -> SmsPersonProfile(names.value[number] ?: number, number, null, model, activity, close)
            "block" -> SmsBlockConfirmation(number, model, close)
            "report" -> ReportDialog(model, "sms_sender", number, close)
            "delete" -> AlertDialog(
                onDismissRequest = close,
                title = { Text(copyText("Delete this conversation?")) },
                text = { Text(copyText("Every SMS with this number is deleted on this phone.")) },
                confirmButton = {
                    TextButton({
                        // Runs in the screen's scope so the delete outlives the button press, but
                        // it is cancelled if the tab leaves composition.
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { DefaultSms.removeConversation(model.app, owner, number) }
                            } catch (error: Exception) {
                                // On cancellation close is skipped; any other failure becomes a
                                // notice and the dialog still closes.
                                if (error is CancellationException) throw error
                                model.notice(userMessage(error))
                            }
                            close()
                        }
                    }) { Text(copyText("Delete")) }
                },
                dismissButton = { TextButton(close) { Text(copyText("Cancel")) } },
            )
        }
    }
    if (blockedList) SmsBlockedContacts(model) { blockedList = false }
    // A new SMS starts from the phone's contacts, the picker's SMS mode.
    if (picking) NativeContacts(model, activity, smsOnly = true, onSmsContact = { model.openSms(it.name, it.normalized ?: it.phone) }) { picking = false }
    // Only the numbers of pages loaded so far are offered.
    if (reporting) SmsReporting(model, messages.value.map { it.optString("number") }) { reporting = false }
}
