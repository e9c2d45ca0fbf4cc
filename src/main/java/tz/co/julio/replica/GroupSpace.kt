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
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The group chat's tools: polls, events, topics and its branding. */
internal suspend fun loadGroupTools(model: InboxModel, conversation: String, items: MutableState<List<JSONObject>>) {
    items.value = model.api.call("conversations/$conversation/group-tools").optJSONArray("items")?.objects().orEmpty()
}

/** Runs one tool request at a time; its failure shows as the sheet's error. */
internal fun runGroupTools(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        try { block() } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error.value = userMessage(failure) } finally { busy.value = false }
    }
}

/** A poll's totals in its options' order; an option nobody chose counts 0. */
internal fun pollCounts(row: JSONObject): List<Int> {
    val counts = row.optJSONArray("counts")?.objects().orEmpty()
    return List(row.optJSONArray("options")?.length() ?: 0) { index -> counts.firstOrNull { it.optInt("choice") == index }?.optInt("total") ?: 0 }
}

internal class PollChoiceAction(
    private val model: InboxModel, private val conversation: String, private val tool: JSONObject, private val choice: Int,
    private val items: MutableState<List<JSONObject>>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = runGroupTools(scope, busy, error) { voteGroupTool(model, conversation, tool, choice, items) }
}

/** An event's answers: going, maybe or not going. */
@Composable
internal fun EventRsvpRow(tool: JSONObject, scope: CoroutineScope, model: InboxModel, conversation: String, busy: MutableState<Boolean>, items: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    listOf("going" to "Going", "maybe" to "Maybe", "declined" to "Not going").forEach { (answer, label) ->
        FilterChip(tool.optString("my_rsvp") == answer, {
            runGroupTools(scope, busy, error) {
                model.api.call("conversations/$conversation/group-tools/${tool.optInt("id")}/rsvp", "POST", json("status" to answer))
                loadGroupTools(model, conversation, items)
            }
        }, { Text(copyText(label) + " · " + tool.optJSONObject("rsvps")?.optInt(answer)) }, enabled = !busy.value)
    }
}

/**
 * The group chat's details, over the chat: who joined lately, the group's posts, its space of tools
 * and Together.
 */
@Composable
internal fun GroupDetails(model: InboxModel, state: InboxState, conversation: String, dismiss: () -> Unit) {
    var page by remember { mutableStateOf("details") }
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            when (page) {
                "posts" -> GroupFeed(model, state, conversation) { page = "details" }
                "space" -> GroupSpace(model, state, conversation, dismiss) { page = "details" }
                else -> Column(Modifier.fillMaxSize().padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(dismiss) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
                        Text(state.thread?.optString("name").orEmpty(), style = MaterialTheme.typography.titleLarge)
                    }
                    GroupJoinNotice(state)
                    ListItem(headlineContent = { Text(copyText("Group posts")) }, Modifier.clickable { page = "posts" }, leadingContent = { Icon(PhIcons.regular.dynamicFeed, null) })
                    ListItem(headlineContent = { Text(copyText("Group space")) }, Modifier.clickable { page = "space" }, leadingContent = { Icon(PhIcons.Default.Poll, null) })
                    ListItem(headlineContent = { Text(copyText("Together")) }, Modifier.clickable { dismiss(); model.setTogetherHubOpen(true) }, leadingContent = { Icon(PhIcons.regular.checklist, null) })
                }
            }
        }
    }
}

/**
 * The group space: its tools, each drawn by GroupToolsSheetContent, and for the group's owners and
 * admins a form for a new one, of the kinds the account's extras turn on.
 */
@Composable
internal fun GroupSpace(model: InboxModel, state: InboxState, conversation: String, dismiss: () -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember(conversation) { mutableStateOf(emptyList<JSONObject>()) }
    val busy = remember(conversation) { mutableStateOf(false) }
    val error = remember(conversation) { mutableStateOf<String?>(null) }
    val create = remember(conversation) { mutableStateOf(false) }
    val kind = remember(conversation) { mutableStateOf("poll") }
    val title = remember(conversation) { mutableStateOf("") }
    val body = remember(conversation) { mutableStateOf("") }
    val options = remember(conversation) { mutableStateOf("") }
    val whenAt = remember(conversation, create.value) { mutableStateOf<Instant?>(null) }
    // The event's time as typed; whenAt holds it once it reads as a time.
    var whenText by remember(conversation, create.value) { mutableStateOf("") }
    val accent = remember(conversation) { mutableStateOf("jade") }
    val insights = remember(conversation) { mutableStateOf<JSONObject?>(null) }
    // The open chat carries the live membership; from elsewhere the chat list's row tells the role.
    val role = if (state.active == conversation) state.thread?.optJSONObject("membership")?.optString("role") else state.conversations.firstOrNull { it.optString("id") == conversation }?.optString("role")
    val manager = role == "owner" || role == "admin"
    val kinds = listOf("poll" to "group-polls", "event" to "group-events", "topic" to "group-topics", "branding" to "group-branding").filter { extraOn(state.extras, it.second) }.map { it.first }
    LaunchedEffect(conversation) { runGroupTools(scope, busy, error) { loadGroupTools(model, conversation, items) } }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            Text(copyText("Group space"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (manager && kinds.isNotEmpty()) IconButton({ create.value = !create.value; kind.value = kinds.first() }) { Icon(PhIcons.regular.add, copyText("New tool")) }
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // Insights are shown only to managers, and only when the group-insights extra is on.
        if (manager && extraOn(state.extras, "group-insights")) OutlinedButton({ runGroupTools(scope, busy, error) { loadGroupInsights(model, conversation, insights) } }, Modifier.padding(horizontal = 16.dp)) { Text(copyText("Counts-only insights")) }
        insights.value?.let { value ->
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text("${value.optInt("active_members")} members · ${value.optInt("messages_7_days")} messages this week", fontWeight = FontWeight.SemiBold)
                value.optJSONArray("days")?.objects()?.forEach { day -> Text("${day.optString("day")}  ·  ${day.optInt("total")}", style = MaterialTheme.typography.bodySmall) }
                Text(copyText("Totals only. No individual read or activity tracking."), style = MaterialTheme.typography.labelSmall)
            }
        }
        if (create.value && manager) Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { kinds.forEach { FilterChip(kind.value == it, { kind.value = it }, { Text(copyText(it.replaceFirstChar(Char::uppercase))) }) } }
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Title")) })
            OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Details")) })
            if (kind.value == "poll") OutlinedTextField(options.value, { options.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Options, one a line")) })
            if (kind.value == "event") OutlinedTextField(whenText, { whenText = it; whenAt.value = togetherDate(it)?.let { date -> runCatching { Instant.parse(date) }.getOrNull() } }, Modifier.fillMaxWidth(), label = { Text(copyText("When (yyyy-mm-dd hh:mm)")) })
            if (kind.value == "branding") OutlinedTextField(accent.value, { accent.value = it }, Modifier.fillMaxWidth(), label = { Text(copyText("Accent")) })
            OutlinedButton({ runGroupTools(scope, busy, error) { submitGroupTool(model, conversation, kind, title, body, options, whenAt, accent, items, create) } }, enabled = !busy.value && title.value.isNotBlank()) { Text(copyText("Create")) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.value, key = { it.optInt("id") }) { tool ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    with(GroupToolsSheetContent(tool, tool.optString("kind"), model, conversation, tool, dismiss, manager, scope, items, busy, error)) { invoke() }
                }
            }
        }
    }
}

/** The group chat's polls above its composer, voted on where they stand. */
@Composable
internal fun ChatPolls(model: InboxModel, state: InboxState, conversation: String) {
    val polls = remember(conversation, model.app.session.userId, model.app.session.token) { ChatPollState(model, conversation, model.app.session.userId, model.app.session.token) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(polls, state.thread?.optJSONObject("membership")?.optString("status")) { polls.refresh() }
    Column(Modifier.fillMaxWidth()) {
        polls.items.filterNot { it.optBoolean("closed") }.forEach { poll ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Text(poll.optString("title"), fontWeight = FontWeight.SemiBold)
                pollCounts(poll).forEachIndexed { index, total ->
                    TextButton({ scope.launch { polls.vote(poll.optInt("id"), index) } }, enabled = polls.voting == null) {
                        Text((if (!poll.isNull("my_vote") && poll.optInt("my_vote") == index) "● " else "○ ") + poll.optJSONArray("options")?.optString(index) + " · " + total)
                    }
                }
            }
        }
        polls.error?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
    }
}

/** The Groups destination: the group chats, with the way to make a new one. */
@Composable
internal fun GroupsHome(model: InboxModel, state: InboxState) {
    var creating by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(copyText("Groups"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ creating = true }) { Icon(PhIcons.regular.add, copyText("New group")) }
        }
        val groups = state.conversations.filter { it.optString("type") == "group" }
        if (state.inboxReady && groups.isEmpty()) Text(copyText("No groups yet."), Modifier.padding(24.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(groups, key = { it.optString("id") }) { group ->
                ListItem(headlineContent = { Text(group.optString("name")) }, supportingContent = { Text(group.optString("preview"), maxLines = 1) },
                    modifier = Modifier.clickable { model.destination(group.optString("id"), null) })
            }
        }
    }
    if (creating) ConversationListNewChat(model) { creating = false }
}
