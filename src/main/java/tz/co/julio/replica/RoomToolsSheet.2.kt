/*
 * Builds the body of a room tools sheet: a header with a refresh button, an optional transfer card
 * and error line, a tab row, and a scrolling panel whose contents depend on the selected tab
 * title. All room content comes from the `data` JSON snapshot, while `tools.can` decides which
 * controls appear. Button presses are forwarded to `RoomTools` methods, or they write to the
 * `MutableState` holders passed in (`tab`, `input`, `remove`, `end`, `resolution`). Acting on the
 * latter three is left to whoever owns those states. A null snapshot shows only a spinner beneath
 * the tabs.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Renders the sheet for one snapshot and recomposes when any passed `State` changes. `tabs`
 * supplies the titles for the tab row, but only the titles matched in the `when` below produce
 * content. `input` is a single text holder shared by the Decisions, Actions, Questions and Chat
 * inputs, so a draft typed in one tab is still there in the others. `activity` is passed only to
 * downloads and artifact rendering.
 */
@Composable
internal fun ColumnScope.roomToolsSheetContent(
    state: RoomToolsState,
    tabs: List<String>,
    data: JSONObject?,
    tools: RoomTools,
    transfer: State<UploadProgress?>,
    tab: MutableState<String>,
    input: MutableState<String>,
    activity: MainActivity,
    upload: ManagedActivityResultLauncher<String, Uri?>,
    remove: MutableState<JSONObject?>,
    end: MutableState<Boolean>,
    resolution: MutableState<JSONObject?>
) {
    // Fills the sheet with 20dp side padding, and its `ColumnScope` is what allows the inner list
    // to take `weight(1f)` of the leftover height.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                copyText("Room tools"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // Refresh is always offered, whatever the permissions or loading state.
            IconButton({ tools.refresh() }) {
                Icon(PhIcons.Default.ArrowClockwise, "Refresh tools")
            }
        }
        // The transfer card needs both conditions: a progress value left over while not busy is
        // hidden, and so is a busy state with no progress.
        if (state.busy && transfer.value != null) {
            TransferCard(transfer.value!!)
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // `indexOf` gives -1 when `tab.value` is not among `tabs`, and this clamps it to 0. For
        // example, a stored tab "Files" missing from `["People", "Chat"]` highlights "People",
        // while the content below still follows the stored title.
        ScrollableTabRow(
            selectedTabIndex = tabs.indexOf(tab.value).coerceAtLeast(0),
            edgePadding = 0.dp
        ) {
            // Clicking a tab only rewrites the shared `tab` state, and the `when` below then picks
            // the matching panel on recomposition.
            tabs.forEach { title ->
                Tab(selected = tab.value == title, onClick = { tab.value = title }, text = {
                    Text(title)
                })
            }
        }
            val contentData = data
            // A null snapshot is treated as still loading, so no tab content or controls are shown
            // until data arrives.
            if (contentData == null) {
                CircularProgressIndicator()
            } else {
                // Each panel shares this scroll state, so switching tabs keeps the current scroll
                // offset rather than starting at the top.
                val scroll = rememberScrollState()
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Panels are chosen by exact title strings; any other value of `tab.value`
                    // renders only the bottom spacer.
                    when (tab.value) {
                        "People" -> {
                            // The current user's own row is found by matching their `participant`
                            // id against the `participants` array. When `participant` is absent,
                            // the comparison is against null, so no row matches and the hand
                            // counts as lowered.
                            val me = contentData.optJSONObject("participant")
                            val own = contentData.optJSONArray("participants")?.objects()
                                ?.firstOrNull {
                                    it.optInt("id") == me?.optInt("id")
                                }
                            // A hand counts as raised only if the key exists and is not JSON null.
                            // So `{"hand_raised_at": null}` gives `has` true and `isNull` true,
                            // and `raised` ends up false.
                            val raised = own?.has("hand_raised_at")
                                ?.and(own.isNull("hand_raised_at").not()) == true
                            if (tools.can("raise-hand")) {
                                // The same button toggles: it sends the opposite of the current
                                // state and relabels itself to match.
                                OutlinedButton({ tools.raiseHand(!raised) }) {
                                    Icon(PhIcons.Default.FrontHand, null)
                                    Text(copyText(if (raised) "Lower hand" else "Raise hand"))
                                }
                            }
                            if (tools.can("signal")) {
                                Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Each pair maps the key sent to `tools.signal` to the shorter
                                    // label shown on its button.
                                    listOf(
                                        "agree" to "Agree",
                                        "need-clarification" to "Clarify",
                                        "need-break" to "Break"
                                    ).forEach { (key, label) ->
                                        OutlinedButton({ tools.signal(key) }) {
                                            Text(copyText(label))
                                        }
                                    }
                                }
                            }
                            (contentData.optJSONArray("waiting")?.objects().orEmpty() +
                                    contentData.optJSONArray("participants")?.objects()
                                        .orEmpty())
                                .distinctBy { it.optInt("id") }.forEach { p ->
                                    ListItem(
                                        headlineContent = { Text(p.optString("display_name")) },
                                        supportingContent = { Text(p.optString("status")) },
                                        leadingContent = { Icon(PhIcons.Default.User, null) },
                                        trailingContent = {
                                            Row(verticalAlignment = Alignment.Top) {
                                                // Admit appears only for rows whose status is
                                                // exactly "waiting" and only with the `admit`
                                                // permission.
                                                if (p.optString("status") == "waiting" && tools.can(
                                                        "admit"
                                                    )
                                                ) IconButton({ tools.admit(p) }) {
                                                    Icon(PhIcons.Default.Check, "Admit")
                                                }
                                                // Hosts never get a remove button. For anyone else,
                                                // the button only stores the person in `remove`,
                                                // leaving whoever holds that state to act on it.
                                                if (p.optString("role") != "host" && tools.can(
                                                        "remove"
                                                    )
                                                ) IconButton({ remove.value = p }) {
                                                    Icon(PhIcons.Default.UserMinus, "Remove")
                                                }
                                            }
                                        })
                                }
                            // Ending the meeting only raises the `end` flag; nothing is sent from
                            // here.
                            if (tools.can("end")) {
                                OutlinedButton({ end.value = true }) { Text("End for all") }
                            }
                        }

                        "Decisions" -> {
                            // A missing `decisions` array shows no cards, but the proposal input
                            // below can still appear.
                            contentData.optJSONArray("decisions")?.objects()?.forEach { item ->
                                RoomCard {
                                    Text(item.optString("statement"))
                                    Text(
                                        item.optString("status"),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    // Confirm and Reject are offered only while a decision is
                                    // "proposed", and both go through `tools.decide` with the
                                    // chosen verb.
                                    if (item.optString("status") == "proposed" && tools.can("confirm-decision")) Row {
                                        TextButton({
                                            tools.decide(
                                                item,
                                                "confirm"
                                            )
                                        }) { Text("Confirm") }
                                        TextButton({ tools.decide(item, "reject") }) { Text("Reject") }
                                    }
                                }
                            }
                            // The proposal sends the kind "decision" with the shared input text as
                            // it stands at submit time. `state.busy` is handed to `RoomInput` as
                            // well.
                            if (tools.can("propose-decision")) RoomInput(
                                input.value,
                                { input.value = it },
                                "Decision",
                                state.busy
                            ) { tools.propose("decision", input.value) }
                        }

                        "Actions" -> {
                            contentData.optJSONArray("actions")?.objects()?.forEach { item ->
                                RoomCard {
                                    Text(item.optString("title"))
                                    // The assignee's display name is read from a nested object,
                                    // and "Unassigned" is shown when that object is missing.
                                    Text(
                                        item.optJSONObject("assignee")?.optString("display_name")
                                            ?: "Unassigned",
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    Text(
                                        item.optString("status"),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    // The current participant's id is compared with
                                    // `assigned_participant_id` to let an assignee complete their
                                    // own action without the `manage` permission.
                                    val mine = contentData.optJSONObject("participant")
                                    // Only managers or the assignee may complete an open action
                                    if (item.optString("status") != "completed" && (tools.can("manage") || (mine != null && item.optInt(
                                            "assigned_participant_id"
                                        ) == mine.optInt("id")))
                                    ) TextButton({
                                        tools.complete(
                                            item
                                        )
                                    }) { Text("Complete") }
                                }
                            }
                            if (tools.can("propose-action")) {
                                // The chosen assignee lives only while this panel is composed.
                                // Leaving the Actions tab forgets it, so it is null again on
                                // return.
                                val assignee = remember { mutableStateOf<JSONObject?>(null) }
                                // Assignee chips appear only with `assign-action`, so without it
                                // every proposal is sent with a null assignee.
                                if (tools.can("assign-action")) Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Only participants whose status is "active", "admitted" or
                                    // "reconnecting" can be picked. Tapping a chip replaces the
                                    // choice, and tapping the selected chip again keeps it
                                    // selected.
                                    contentData.optJSONArray("participants")?.objects()
                                        ?.filter {
                                            listOf(
                                                "active",
                                                "admitted",
                                                "reconnecting"
                                            ).contains(it.optString("status"))
                                        }?.forEach { p ->
                                            FilterChip(
                                                selected = assignee.value?.optInt("id") == p.optInt(
                                                    "id"
                                                ),
                                                onClick = { assignee.value = p },
                                                label = { Text(p.optString("display_name")) })
                                        }
                                }
                                // The action proposal carries the shared text and the chosen
                                // assignee, or null if none was chosen.
                                RoomInput(
                                    input.value,
                                    { input.value = it },
                                    "Action",
                                    state.busy
                                ) { tools.propose("action", input.value, assignee.value) }
                            }
                        }

                        "Questions" -> {
                            contentData.optJSONArray("questions")?.objects()?.forEach { item ->
                                RoomCard {
                                    Text(item.optString("question"))
                                    // A resolved question shows its resolution text instead of a
                                    // button. Otherwise, Resolve only stores the question in
                                    // `resolution`, and no request is made from here.
                                    if (item.optString("status") == "resolved") Text(item.optString("resolution")) else if (tools.can(
                                            "resolve-question"
                                        )
                                    ) TextButton({ resolution.value = item }) { Text("Resolve") }
                                }
                            }
                            // New questions go through the same `propose` call with the kind
                            // "question".
                            if (tools.can("create-question")) RoomInput(
                                input.value,
                                { input.value = it },
                                "Question",
                                state.busy
                            ) { tools.propose("question", input.value) }
                        }

                        "Notes" -> {
                            val room = contentData.optJSONObject("room")
                            // The hint about shared notes depends only on the room's notes mode,
                            // not on any permission.
                            if (room?.optString("notes_mode") == "collaborative-notes") Text(copyText("Open shared notes on a tablet or computer."))
                            if (tools.can("notes.view")) {
                                // The draft is seeded from `host_notes` and keyed on `state.room`,
                                // so it resets when the room changes but keeps local edits across
                                // refreshed snapshots. `optString` returns the text "null" for a
                                // JSON null, and the filter turns that into an empty draft.
                                var draft by remember(state.room) {
                                    mutableStateOf(
                                        contentData.optString("host_notes").takeIf { it != "null" }
                                            .orEmpty()
                                    )
                                }
                                // Viewers without `notes.edit` see the same field but cannot
                                // change it.
                                OutlinedTextField(
                                    draft,
                                    { draft = it },
                                    Modifier.fillMaxWidth(),
                                    readOnly = !tools.can("notes.edit"),
                                    label = { Text("Notes") },
                                    minLines = 6)
                                // Saving sends the whole local draft and is disabled while
                                // `state.busy` is set.
                                if (tools.can("notes.edit")) Button(
                                    { tools.saveNotes(draft) }, enabled = !state.busy
                                ) { Text("Save notes") }
                            }
                        }

                        "Files" -> {
                            if (tools.can("files.upload")) Button(
                                { upload.launch("*/*") }, enabled = !state.busy
                            ) { Text("Upload file") }
                            // Each attachment shows its name and `scan_status`.
                            contentData.optJSONArray("attachments")?.objects()?.forEach { item ->
                                ListItem(
                                    headlineContent = { Text(item.optString("original_name")) },
                                    supportingContent = { Text(item.optString("scan_status")) },
                                    leadingContent = { Icon(PhIcons.Default.Paperclip, null) },
                                    trailingContent = {
                                        IconButton(
                                            { tools.download(activity, item) },
                                            enabled = item.optBoolean("download_ready") && !state.busy
                                        ) {
                                            Icon(PhIcons.Default.DownloadSimple, "Download")
                                        }
                                    })
                            }
                        }

                        "Artifact" -> {
                            Text(
                                copyText("Artifact editing is available on tablets and computers."),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The presentation sits inside the `room` object, and the whole block
                            // is skipped when either level is missing.
                            val presentation = contentData.optJSONObject("room")
                                ?.optJSONObject("artifact_presentation")
                            presentation?.let { value ->
                                Text(value.optString("title"), fontWeight = FontWeight.Bold)
                                // A structured `document` is rendered with `ArtifactDocument`, and
                                // the plain `content` string is used only when no such object
                                // exists.
                                val decoded = value.optJSONObject("document")
                                if (decoded != null) ArtifactDocument(decoded, activity)
                                else Text(value.optString("content"))
                                val mine = contentData.optJSONObject("participant")
                                // Closing is allowed for managers or for the participant whose id
                                // matches `presenter_participant_id`. It sends a DELETE to the
                                // "artifacts/presentation" path through `tools.change`.
                                if (tools.can("manage") || (mine != null && value.optInt("presenter_participant_id") == mine.optInt(
                                        "id"
                                    ))
                                ) OutlinedButton({
                                    tools.change(
                                        "artifacts/presentation",
                                        method = "DELETE"
                                    )
                                }) { Text("Close artifact") }
                            }
                            // The artifact list comes from `state`, not from the snapshot, so it
                            // shows even when nothing is being presented.
                            state.artifacts.forEach { artifact ->
                                OutlinedButton(
                                    { tools.openArtifact(artifact) },
                                    Modifier.fillMaxWidth()
                                ) {
                                    Icon(PhIcons.Default.PresentToAll, null)
                                    Text(artifact.optString("title"))
                                }
                            }
                        }

                        "Chat" -> {
                            contentData.optJSONArray("messages")?.objects()?.forEach { item ->
                                RoomCard {
                                    // A message with no `participant` object shows an empty sender
                                    // line above its body.
                                    Text(
                                        item.optJSONObject("participant")
                                            ?.optString("display_name").orEmpty(),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    Text(item.optString("body"))
                                }
                            }
                            // Chat messages use the same `propose` path with the kind "message"
                            // and the shared input.
                            if (tools.can("chat")) RoomInput(
                                input.value, { input.value = it }, "Message", state.busy
                            ) { tools.propose("message", input.value) }
                        }

                        "Timers" -> {
                            // The clock is held in whole epoch seconds and handed to each timer
                            // card as state, so the cards recompose on every tick.
                            val now = remember {
                                mutableLongStateOf(System.currentTimeMillis() / 1000)
                            }
                            // Keeps the clock in seconds current for the timer cards
                            LaunchedEffect(Unit) {
                                // This loop runs only while the Timers panel is composed. Leaving
                                // the tab cancels the effect, and coming back starts a new one.
                                while (true) {
                                    delay(1000); now.longValue = System.currentTimeMillis() / 1000
                                }
                            }
                            contentData.optJSONArray("timers")?.objects()?.forEach { item ->
                                RoomCard {
                                    timerCard(item, tools, now)
                                }
                            }
                            // Only managers see the start buttons.
                            if (tools.can("manage")) Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Durations are in seconds, and the labels use integer division:
                                // 60, 300 and 600 become "1 min", "5 min" and "10 min".
                                listOf(60, 300, 600).forEach { seconds ->
                                    OutlinedButton({ tools.startTimer(seconds) }) {
                                        Icon(PhIcons.Default.Timer, null)
                                        Text("${seconds / 60} min")
                                    }
                                }
                            }
                        }
                    }
                    // The spacer adds space after the last item at the bottom of every panel's
                    // scrolling content.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
}
