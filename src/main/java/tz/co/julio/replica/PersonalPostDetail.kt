/*
 * Shows one post and its comment thread in a full-screen dialog, with a composer for new comments
 * and replies. All screen state lives in remembered Compose states. `parents` is a stack of
 * comment objects the user has opened; its top picks which thread `load` fetches. A
 * `LaunchedEffect` resets and reloads the list whenever the post id or that top changes, and a
 * sentinel list item fetches older pages by cursor. `send` shows a pending comment right away and
 * swaps it for the server's copy, and post-level changes go back to the caller through `changed`.
 */
package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalPostDetail(
    initial: JSONObject,
    model: InboxModel,
    activity: MainActivity,
    changed: (JSONObject) -> Unit = {},
    dismiss: () -> Unit,
) {
    val inbox by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed only on the post id, so a new `initial` with the same id keeps the locally edited copy
    // instead of resetting it.
    val post = remember(initial.optInt("id")) { mutableStateOf(initial) }
    val comments = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val before = remember { mutableStateOf<Int?>(null) }
    val body = remember { mutableStateOf("") }
    // Sent as `client_request_id`. It is replaced on every text edit and after a successful send,
    // so retrying a failed send with unchanged text reuses the same id.
    val request = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val parent = remember { mutableStateOf<JSONObject?>(null) }
    val parents = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val person = remember { mutableStateOf<JSONObject?>(null) }
    val share = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<JSONObject?>(null) }
    val reporting = remember { mutableStateOf<JSONObject?>(null) }
    // Recomputed on each recomposition from the current post id; every endpoint below is built on
    // it.
    val base = "feed/posts/${post.value.optInt("id")}"
    suspend fun load(cursor: Int? = null) {
        // Overlapping calls are dropped rather than queued, which is why the reset effect waits
        // for `loading` to clear before calling this.
        if (loading.value) return
        loading.value = true
        try {
            val parentId = parents.value.lastOrNull()?.optInt("id")
            // For example, cursor 40 inside thread 7 gives "before=40&parent_id=7". With neither
            // set, the query is empty and no "?" is added.
            val query = listOfNotNull(cursor?.let { "before=$it" }, parentId?.let { "parent_id=$it" }).joinToString("&")
            val response = model.api.call("$base/comments${if (query.isBlank()) "" else "?$query"}")
            // A missing array becomes an empty list, and the page order is reversed before use.
            val loaded = response.optJSONArray("comments")?.objects()
                .orEmpty()
                .asReversed()
            // A null cursor means a first page, which replaces the list. Later pages are appended,
            // and `distinctBy` keeps the first entry per id so the `LazyColumn` keys stay unique.
            comments.value = if (cursor == null) loaded else (comments.value + loaded).distinctBy { it.optInt("id") }
            // Zero or a missing value ends paging: `before` becomes null and the sentinel item
            // that triggers the next page disappears.
            before.value = response.optInt("before").takeIf { it > 0 }
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the comments already shown are kept and only the message is set.
            error.value = e.userMessage()
        } finally {
            loading.value = false
        }
    }
    // Text, target and request id are captured before launching, so edits made while the request
    // is in flight do not change what is posted.
    fun send() {
        sending.value = true
        val text = body.value
        val target = parent.value
        val id = request.value
        // The reply target wins, then the opened thread's comment, else null for a top-level
        // comment.
        val root = (parent.value ?: parents.value.lastOrNull())?.optInt("id")
        // Negative id marks the optimistic comment until the server returns the real one.
        val pendingId = -(id.hashCode().let { if (it == 0) 1 else kotlin.math.abs(it) })
        val pending = json(
            "id" to pendingId,
            "user_id" to model.app.session.userId,
            "name" to inbox.user?.optString("name"),
            "avatar_url" to inbox.user?.optString("avatar_url"),
            "body" to text,
            "created_at" to Instant.now().toString(),
            "likes" to 0,
        )
        // The pending comment is added only when it belongs to the list on screen. That is a
        // top-level comment with no thread open (null equals null), or a comment with no reply
        // target while a thread is open. A reply aimed at a listed comment has a different root
        // and is not shown here.
        if (root == parents.value.lastOrNull()?.optInt("id")) comments.value = listOf(pending) + comments.value
        scope.launch {
            try {
                val response = model.api.post(
                    "$base/comments",
                    json("body" to text, "parent_id" to root, "client_request_id" to id),
                )
                val created = response.optJSONObject("comment")
                if (created != null) {
                    // Replaces the pending entry by its negative id. If the user has since
                    // switched threads and it is gone, nothing changes.
                    comments.value = comments.value.map { if (it.optInt("id") == pendingId) created else it }
                    // Only a top-level comment raises the post's comment count. The post is copied
                    // through `toString` so the state receives a new object and `changed` gets the
                    // updated post.
                    if (target == null && root == null) {
                        post.value = JSONObject(post.value.toString()).put("comments", post.value.optInt("comments") + 1)
                        changed(post.value)
                    }
                }
                // The composer is cleared only after success. On failure the text and request id
                // stay, so the user can retry.
                body.value = ""
                parent.value = null
                request.value = UUID.randomUUID().toString()
                error.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.userMessage()
                // Removes the pending comment that failed to post.
                comments.value = comments.value.filterNot { it.optInt("id") == pendingId }
            } finally {
                sending.value = false
            }
        }
    }
    // Runs again when the post id or the open thread changes. It clears the old list and waits
    // until any running `load` finishes, because `load` would otherwise return early and leave the
    // list empty.
    LaunchedEffect(post.value.optInt("id"), parents.value.lastOrNull()?.optInt("id")) {
        comments.value = emptyList()
        before.value = null
        snapshotFlow { loading.value }.first { !it }
        load()
    }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back first pops one level of the thread stack and dismisses the dialog only when no
        // thread is open. The toolbar arrow below does the same.
        BackHandler { if (parents.value.isNotEmpty()) parents.value = parents.value.dropLast(1) else dismiss() }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding(),
            ) {
                TopAppBar(
                    title = { Text(copyText(if (parents.value.isEmpty()) "Post" else "Replies")) },
                    navigationIcon = {
                        IconButton(onClick = { if (parents.value.isNotEmpty()) parents.value = parents.value.dropLast(1) else dismiss() }) {
                            Icon(PhIcons.AutoMirrored.filled.arrowBack, copyText("Back"))
                        }
                    },
                )
                // One shared message line for failures from loading, sending, liking, bookmarking
                // and deleting.
                error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        PersonalPostCard(
                            post.value,
                            model,
                            { person.value = it },
                            {},
                            {
                                scope.launch {
                                    try {
                                        // The like endpoint returns the new count and liked state,
                                        // and both are copied onto a fresh post object rather than
                                        // toggled locally.
                                        val response = model.api.post("$base/like", null)
                                        post.value = JSONObject(post.value.toString())
                                            .put("likes", response.optInt("likes"))
                                            .put("liked_by_me", response.optBoolean("liked_by_me"))
                                        changed(post.value)
                                        error.value = null
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error.value = e.userMessage()
                                    }
                                }
                            },
                            {
                                // The new bookmark value is computed at click time from the
                                // current post and written back only after the request succeeds.
                                val saved = !post.value.optBoolean("bookmarked")
                                scope.launch {
                                    try {
                                        model.api.post("$base/bookmark", json("saved" to saved))
                                        post.value = JSONObject(post.value.toString()).put("bookmarked", saved)
                                        changed(post.value)
                                        error.value = null
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error.value = e.userMessage()
                                    }
                                }
                            },
                            { share.value = true },
                            dismiss,
                        )
                    }
                    item { Text(copyText("Comments"), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black) }
                    // Inside a thread, the opened comment's body is shown as a header above its
                    // replies.
                    parents.value.lastOrNull()?.let {
                        item {
                            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                                Text(
                                    it.optString("body"),
                                    Modifier.padding(12.dp),
                                )
                            }
                        }
                    }
                    // Keys are comment ids. Pending comments use negative ids until the server
                    // copy replaces them.
                    items(comments.value, key = { it.optInt("id") }) { comment ->
                        CommentItem(
                            comment,
                            inbox,
                            model,
                            onReply = { parent.value = comment },
                            onLike = {
                                scope.launch {
                                    val commentId = comment.optInt("id")
                                    // A pending comment has a non-positive id and cannot be liked
                                    // until the server copy replaces it.
                                    if (commentId <= 0) return@launch
                                    try {
                                        val response = model.api.post("$base/comments/$commentId/like", null)
                                        comments.value = comments.value.map {
                                            if (it.optInt("id") == commentId) {
                                                JSONObject(it.toString())
                                                    .put("likes", response.optInt("likes"))
                                                    .put("liked_by_me", response.optBoolean("liked_by_me"))
                                            } else {
                                                it
                                            }
                                        }
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error.value = e.userMessage()
                                    }
                                }
                            },
                            onViewReplies = { parents.value = parents.value + comment },
                            onMore = { report.value = comment },
                        )
                    }
                    // Also appears during the first load, before any comments exist.
                    if (loading.value) item { Text(copyText("Loading..."), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Serves as the paging trigger. When the list composes this item, its effect
                    // loads the page before `id`. A new cursor produces a new key and a new
                    // effect, so each page is requested once.
                    before.value?.let { id ->
                        item(key = "comment-next-$id") {
                            LaunchedEffect(id) { load(id) }
                        }
                    }
                }
                // Shows the reply target with a cancel button. Clearing it makes the next send use
                // the open thread, or top level.
                parent.value?.let { replyTo ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${copyText("Reply")} · ${replyTo.optString("name")}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                        IconButton(onClick = { parent.value = null }) { Icon(PhIcons.Default.close, copyText("Cancel")) }
                    }
                }
                HorizontalDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The `.orEmpty()` calls pass empty strings when no user is loaded.
                    Avatar(inbox.user?.optString("avatar_url").orEmpty(), inbox.user?.optString("name").orEmpty(), model, 34)
                    OutlinedTextField(
                        body.value,
                        { body.value = it.take(2_000); request.value = UUID.randomUUID().toString() },
                        Modifier.weight(1f),
                        enabled = !sending.value,
                        placeholder = { Text(copyText("Write a reply")) },
                        maxLines = 4,
                        shape = RoundedCornerShape(28.dp),
                    )
                    // Send is disabled for blank text, while a send is running, or when the inbox
                    // reports offline.
                    FilledIconButton(onClick = { send() }, enabled = body.value.isNotBlank() && !sending.value && !inbox.offline) {
                        if (sending.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(PhIcons.AutoMirrored.filled.send, copyText("Send"))
                    }
                }
            }
        }
    }
    // The profile, share, action and report overlays are composed after the dialog. Each closes by
    // clearing its own state.
    person.value?.let { PersonProfile(it, inbox, model) { person.value = null } }
    if (share.value) PersonalShareSheet("$base/share", model) { share.value = false }
    // `report` holds the comment whose action sheet is open. `reporting` holds the comment being
    // reported.
    report.value?.let { selected ->
        GlassActions(model, { report.value = null }, { HeldMessagePreview(selected) }) {
            // Reply sets the target comment and closes the sheet.
            GlassActionRow("Reply", PhIcons.Default.chatBubbleOutline, false) { parent.value = selected; report.value = null }
            // The author of a comment gets Delete, and everyone else gets Report.
            if (selected.optInt("user_id") == model.app.session.userId) {
                GlassActionRow("Delete", PhIcons.Default.deleteOutline, false) {
                    // The trailing block removes the comment from the local list by id and closes
                    // the sheet. The post's comment count is not changed here.
                    model.action("$base/comments/${selected.optInt("id")}", method = "DELETE") {
                        comments.value = comments.value.filterNot { it.optInt("id") == selected.optInt("id") }
                        report.value = null
                    }
                }
            } else {
                // The action sheet is closed before the report sheet opens, so only one of them is
                // shown at a time.
                GlassActionRow("Report", PhIcons.Default.flag, false) { report.value = null; reporting.value = selected }
            }
        }
    }
    // The report sheet receives the comment id as a string, tagged with the kind
    // "personal_post_comment".
    reporting.value?.let { selected -> PersonalReportSheet("personal_post_comment", selected.optInt("id").toString(), model) { reporting.value = null } }
}
