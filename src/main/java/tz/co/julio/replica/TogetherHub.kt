/*
 * Builds the Together hub: a list of plans from all chats, a page for one plan, and dialogs to
 * compose, edit, delete and set reminders. TogetherHub keeps its state in remembered MutableState
 * holders keyed by the user id, and togetherHubLoad fills them, first from this phone's history
 * and then from the server. Opening a plan replaces the hub with TogetherPlanPage, and leaving
 * that page reloads the hub. Changes go through patchTogetherPlan, togetherEditSave,
 * submitTogetherPlan and togetherReminderSave, which receive each dialog's busy and error holders.
 * The small helpers give raw JSON fields defaults for display.
 */
package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A due date as ISO text: an instant, a local date and time (this phone's zone) or a day; null when blank or unreadable. */
internal fun togetherDate(value: String): String? = value.trim().takeIf { it.isNotEmpty() }?.let { text ->
    runCatching { Instant.parse(text).toString() }
        .recoverCatching { LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toString() }
        .recoverCatching { LocalDate.parse(text).toString() }
        .getOrNull()
}

/**
 * Any other kind, including a missing one, is labelled "Proposal".
 */
internal fun togetherKind(item: JSONObject): String = when (item.optString("kind")) {
    "plan" -> "Plan"
    "decision" -> "Decision"
    else -> "Proposal"
}

/**
 * A missing or blank state, even whitespace alone, counts as "open".
 */
internal fun togetherState(step: JSONObject): String = step.optString("state").ifBlank { "open" }

/** The first people of a Together item. */
@Composable
internal fun TogetherAvatars(item: JSONObject, model: InboxModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the first five participants are drawn, and the rest are not counted. A missing
        // participants array leaves the row empty.
        item.optJSONArray("participants")?.objects().orEmpty().take(5).forEach { Avatar(it.optString("avatar_url"), it.optString("name"), model, 24) }
    }
}

/** The hub's plans: this phone's copy at once, the server's when forced or when none is held. */
internal suspend fun togetherHubLoad(
    model: InboxModel, token: String, owner: Int, loading: MutableState<Boolean>, data: MutableState<JSONObject?>,
    error: MutableState<String?>, force: Boolean,
) {
    // The stored copy is read only while nothing is held, so the screen fills from history before
    // the network answers.
    if (data.value == null) data.value = model.app.history.read("together:hub", owner)
    // A call without force reaches the server only when neither memory nor history held a copy.
    if (!force && data.value != null) return
    loading.value = true
    try {
        val hub = model.api.call("together", token = token)
        // The server's answer is saved before it is shown, so the next open starts from it.
        model.app.history.save("together:hub", hub, owner)
        data.value = hub
        error.value = null
    } catch (failure: CancellationException) {
        // Cancellation is rethrown rather than shown as an error. On the JVM, the coroutine
        // library's CancellationException is this same class, so leaving the screen mid-load shows
        // no message.
        throw failure
    } catch (failure: Exception) {
        // On failure, the previous data stays on screen and only the error changes.
        error.value = userMessage(failure)
    } finally {
        // Runs on every path, cancellation included, so the progress bar never stays on.
        loading.value = false
    }
}

/**
 * Together: the plans, decisions and proposals of all chats, a new one, the reminders, and a plan's
 * page, which opens its chat.
 */
@Composable
internal fun TogetherHub(model: InboxModel, state: InboxState, close: () -> Unit) {
    val owner = model.app.session.userId
    // Without a token, nothing is drawn, not even the back button.
    val token = model.app.session.token ?: return
    val scope = rememberCoroutineScope()
    // These four holders are keyed by owner, so another account starts with an empty hub and no
    // open page. composing and reminders are not keyed.
    val loading = remember(owner) { mutableStateOf(false) }
    val data = remember(owner) { mutableStateOf<JSONObject?>(null) }
    val error = remember(owner) { mutableStateOf<String?>(null) }
    val page = remember(owner) { mutableStateOf<TogetherPage?>(null) }
    val composing = remember { mutableStateOf(false) }
    val reminders = remember { mutableStateOf(false) }
    // The load task is rebuilt when the owner or token changes, but the effect below reruns only
    // for a new owner.
    val load = remember(owner, token) { TogetherHubLoadTask(model, token, owner, loading, data, error) }
    LaunchedEffect(owner) { load.invoke() }
    // An open page replaces the hub completely. The return also skips the hub's BackHandler and
    // its composer and reminder dialogs. Leaving the page clears it and starts a reload.
    page.value?.let { open ->
        TogetherPlanPage(model, state, open) { page.value = null; scope.launch { load.invoke() } }
        return
    }
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(close) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            Text(copyText("Together"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ scope.launch { load.invoke() } }) { Icon(PhIcons.regular.history, copyText("Refresh")) }
            IconButton({ reminders.value = true }) { Icon(PhIcons.regular.event, copyText("Reminders")) }
            IconButton({ composing.value = true }) { Icon(PhIcons.regular.add, copyText("New plan")) }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by plan id, so each card keeps its identity across reloads.
            // LazyColumn requires unique keys, and a plan without an id reads as 0.
            items(data.value?.optJSONArray("plans")?.objects().orEmpty(), key = { it.optInt("id") }) { plan ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp).clickable {
                    // A plan changes only while its chat is open.
                    model.destination(plan.optString("conversation_id"), null)
                    // The page gets the plan as the hub listed it, and prefers a newer stored copy
                    // once one exists.
                    page.value = TogetherPage(plan.optString("conversation_id"), plan)
                }) { Content(plan, model) }
            }
        }
    }
    // With no conversation given, the composer lets the user pick the chat.
    if (composing.value) TogetherPlanComposer(model, null, null) { composing.value = false }
    // Closing the reminders dialog reloads the hub, so the reminders saved there are the ones
    // passed next time.
    if (reminders.value) TogetherReminders(model, data.value?.optJSONObject("reminders")) { reminders.value = false; scope.launch { load.invoke() } }
}

/** A plan's page: its steps to finish or reopen, its edit, its deletion by its creator and a decision's conversion. */
@Composable
internal fun TogetherPlanPage(model: InboxModel, state: InboxState, page: TogetherPage, back: () -> Unit) {
    val owner = model.app.session.userId
    // A missing token becomes an empty credential here, instead of leaving the page as the hub
    // does.
    val credential = model.app.session.token.orEmpty()
    // The plan as the last synced change left it on this phone, else as the hub listed it.
    val stored by remember(page, owner) { model.app.history.observeRecord("together:plan:${page.conversation}:${page.plan.optInt("id")}", owner) }.collectAsState(null)
    // A stored record without a "plan" object falls back to the hub's copy.
    val plan = stored?.optJSONObject("plan") ?: page.plan
    val scope = rememberCoroutineScope()
    // The page's state is kept by the plan's id: a newer copy of the same plan keeps its dialogs open.
    val busy = remember(plan.optInt("id")) { mutableStateOf(false) }
    val error = remember(plan.optInt("id")) { mutableStateOf<String?>(null) }
    val editing = remember(plan.optInt("id")) { mutableStateOf(false) }
    val deleting = remember(plan.optInt("id")) { mutableStateOf(false) }
    val converting = remember(plan.optInt("id")) { mutableStateOf(false) }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            Text(plan.optString("title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
        Text(togetherKind(plan) + " · " + plan.optString("status"), style = MaterialTheme.typography.labelMedium)
        plan.optJSONArray("steps")?.objects().orEmpty().forEach { step ->
            val done = togetherState(step) == "done"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(done, {
                    // busy is set before the coroutine starts, so every checkbox and Edit are
                    // disabled from this tap on. patchTogetherPlan receives busy to release it. A
                    // ticked step sends reopen_step and an open one sends complete_step, each with
                    // the step's id.
                    busy.value = true
                    scope.launch { patchTogetherPlan(model, owner, credential, page.conversation, json("step_id" to step.optInt("id")), if (done) "reopen_step" else "complete_step", plan, plan.optInt("id"), error, busy) }
                }, enabled = !busy.value)
                Text(step.optString("title"))
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ editing.value = true }, enabled = !busy.value) { Text(copyText("Edit")) }
            // Conversion is offered only to decisions. This button and Delete stay enabled while a
            // step change is running.
            if (plan.optString("kind") == "decision") OutlinedButton({ converting.value = true }) { Text(copyText("Convert to plan")) }
            if (canDeleteTogether(plan, owner)) OutlinedButton({ deleting.value = true }) { Text(copyText("Delete")) }
        }
    }
    // The dialog gets the plan as currently shown, which may be the stored copy rather than the
    // hub's.
    if (editing.value) TogetherEditDialog(model, TogetherPage(page.conversation, plan), owner) { editing.value = false }
    if (converting.value) TogetherPlanComposer(model, page.conversation, plan) { converting.value = false }
    // Cancel only closes the dialog. A completed deletion also goes back to the hub, which
    // reloads.
    if (deleting.value) TogetherDeleteDialog(model, page.conversation, plan, { deleting.value = false }) { deleting.value = false; back() }
}

@Composable
private fun TogetherEditDialog(model: InboxModel, page: TogetherPage, owner: Int, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf(page.plan.optString("title")) }
    // optString returns the text "null" for a JSON null, so a missing due date starts as an empty
    // field.
    val due = remember { mutableStateOf(page.plan.optString("due_at").takeUnless { it == "null" }.orEmpty()) }
    val error = remember { mutableStateOf("") }
    // A snapshot of the steps taken when the dialog opens. This dialog passes them to
    // togetherEditSave without changing them.
    val rows = remember { mutableStateListOf(*page.plan.optJSONArray("steps")?.objects().orEmpty().toTypedArray()) }
    // Taps outside the dialog are ignored while a save runs.
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        title = { Text(copyText("Edit Together")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Title")) })
                OutlinedTextField(due.value, { due.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Due")) })
                error.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton({ scope.launch { togetherEditSave(page.plan, rows, model, page.conversation, owner, dismiss, busy, title, due, error) } }, enabled = !busy.value && title.value.isNotBlank()) { Text(copyText("Save")) } },
        dismissButton = { TextButton(dismiss, enabled = !busy.value) { Text(copyText("Cancel")) } },
    )
}

/**
 * A new plan or decision for a chat (chosen here when none is given), or a decision converted to
 * a plan. The form is kept as a draft until it is saved to the queue.
 */
@Composable
internal fun TogetherPlanComposer(model: InboxModel, conversation: String?, conversion: JSONObject?, dismiss: () -> Unit) {
    val inbox = model.state.collectAsState()
    val owner = model.app.session.userId
    val scope = rememberCoroutineScope()
    // The target is the given conversation, or else the chat active when the dialog opened. It can
    // be null, which keeps Save disabled until a chat is picked.
    val target = remember { mutableStateOf(conversation ?: inbox.value.active) }
    // The draft key follows the target, so picking another chat switches to that chat's draft.
    val draftKey = "together:${target.value}"
    // The id is made once per dialog, so repeated Save taps send the same id.
    val retry = remember { UUID.randomUUID().toString() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf(conversion?.optString("title").orEmpty()) }
    val text = remember { mutableStateOf("") }
    val due = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("plan") }
    val template = remember { mutableStateOf("") }
    // Keyed by the draft key, so it resets when the chat changes and turns true only after that
    // chat's draft read finishes. The disposer receives it.
    val loaded = remember(draftKey) { mutableStateOf(false) }
    val consumed = remember { mutableStateOf(false) }
    LaunchedEffect(draftKey) {
        // Drafts are skipped for conversions. A missing or unreadable draft leaves the fields as
        // they are, and the read still counts as loaded.
        runCatching { JSONObject(model.app.drafts.read(draftKey, owner)) }.getOrNull()?.takeIf { conversion == null }?.let { draft ->
            title.value = draft.optString("title"); text.value = draft.optString("text"); due.value = draft.optString("due"); kind.value = draft.optString("kind", "plan")
        }
        loaded.value = true
    }
    // The effect restarts with the draft key, so the previous key's disposer runs when the chat
    // changes or the dialog leaves.
    DisposableEffect(draftKey) { TogetherDraftDisposer(model, draftKey, owner, loaded, consumed, title, text, due, kind) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        title = { Text(copyText(if (conversion == null) "New Together" else "Convert to plan")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown only when no conversation was given. Ticking a row replaces the target, so
                // exactly one chat is chosen at a time.
                if (conversation == null) inbox.value.conversations.forEach { chat ->
                    Row(Modifier.fillMaxWidth().clickable { target.value = chat.optString("id") }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(target.value == chat.optString("id"), { target.value = chat.optString("id") })
                        Text(chat.optString("name"))
                    }
                }
                // Conversions hide the choice, and the kind stays "plan".
                if (conversion == null) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("plan" to "Plan", "decision" to "Decision").forEach { (value, label) -> FilterChip(kind.value == value, { kind.value = value }, { Text(copyText(label)) }) }
                }
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Title")) })
                OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText(if (kind.value == "decision") "Options, one a line" else "Steps, one a line")) })
                OutlinedTextField(due.value, { due.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Due")) })
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton({
                scope.launch {
                    // Lines are trimmed and blank ones dropped, so "Buy food\n\n  Book hall "
                    // becomes ["Buy food", "Book hall"].
                    submitTogetherPlan(retry, text.value.lines().map(String::trim).filter(String::isNotEmpty), "", inbox.value.topic, null, conversion,
                        target.value.orEmpty(), model, owner, draftKey, dismiss, busy, error, due, title, kind, template, consumed, inbox)
                }
            }, enabled = !busy.value && title.value.isNotBlank() && target.value != null) { Text(copyText("Save")) }
        },
        dismissButton = { TextButton(dismiss, enabled = !busy.value) { Text(copyText("Cancel")) } },
    )
}

/** Together's reminders and their quiet hours, in this phone's time zone, starting from the saved ones. */
@Composable
private fun TogetherReminders(model: InboxModel, saved: JSONObject?, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Without saved settings, reminders are on and the quiet hours run from 22 to 7. Keying by
    // saved resets the fields when newer settings arrive.
    val enabled = remember(saved) { mutableStateOf(saved?.optBoolean("enabled", true) ?: true) }
    val start = remember(saved) { mutableIntStateOf(saved?.optInt("quiet_start", 22) ?: 22) }
    val end = remember(saved) { mutableIntStateOf(saved?.optInt("quiet_end", 7) ?: 7) }
    val error = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        title = { Text(copyText("Together reminders")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Text(copyText("Reminders"), Modifier.weight(1f)); Switch(enabled.value, { enabled.value = it }) }
                // Text that is not an integer is dropped, so clearing the field keeps the previous
                // hour.
                OutlinedTextField(start.intValue.toString(), { v -> v.toIntOrNull()?.let { start.intValue = it } }, Modifier.fillMaxWidth(), label = { Text(copyText("Quiet from (hour)")) })
                OutlinedTextField(end.intValue.toString(), { v -> v.toIntOrNull()?.let { end.intValue = it } }, Modifier.fillMaxWidth(), label = { Text(copyText("Quiet until (hour)")) })
                error.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton({ scope.launch { togetherReminderSave(model, dismiss, busy, enabled, start, end, error) } }, enabled = !busy.value) { Text(copyText("Save")) } },
        dismissButton = { TextButton(dismiss, enabled = !busy.value) { Text(copyText("Cancel")) } },
    )
}
