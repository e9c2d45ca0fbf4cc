/*
 * Loads, shows and posts comments for a group post. loadGroupComments is the single fetch: it
 * builds the query from a parent id and a cursor, replaces or extends the list, and updates the
 * total and the next cursor. Liking, sending and the screen's own effect all end by fetching
 * again. The GroupComments screen keys all its state on path, so opening another post starts
 * clean. It drills into replies by pushing comments onto a trail whose last id becomes the parent
 * for loading and sending. Sending and reporting share one client_id, which is renewed only after
 * a call succeeds, so a retried call reuses it.
 */
package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A page of a post's comments under parentId (the post itself when null): without a cursor it
 * replaces the list, with one the older comments follow.
 */
internal suspend fun loadGroupComments(
    parentId: Int?,
    model: InboxModel,
    path: String,
    loading: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>,
    total: MutableIntState?,
    before: MutableState<Int?>,
    error: MutableState<String>,
    cursor: Int? = null,
) {
    // loading goes up before the call and comes down in finally, so the progress bar ends on
    // success, on failure and on cancellation alike.
    loading.value = true
    try {
        // For example, parentId 7 with cursor 40 gives "parent_id=7&before=40", and both null give
        // an empty query, so no "?" is appended.
        val query = listOfNotNull(parentId?.let { "parent_id=$it" }, cursor?.let { "before=$it" }).joinToString("&")
        val page = model.api.call("$path/comments" + if (query.isEmpty()) "" else "?$query")
        val loaded = page.optJSONArray("comments")?.objects().orEmpty()
        // A first page replaces the list. A later page is appended and then de-duplicated by id;
        // distinctBy keeps the first occurrence, so a comment already on screen keeps its older
        // copy.
        comments.value = if (cursor == null) loaded else (comments.value + loaded).distinctBy { it.optInt("id") }
        // total is null for reply-trail loads, so those pages leave the header's count alone.
        total?.intValue = page.optInt("total")
        // isNull is true for a missing key as well as a JSON null; either ends paging and hides
        // the "Older comments" button.
        before.value = if (page.isNull("before")) null else page.optInt("before")
        // Only a successful load clears an earlier error message.
        error.value = ""
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the coroutine ends quietly instead of reporting an error.
        throw failure
    } catch (failure: Exception) {
        // Any other failure keeps the current list and shows a message in its place.
        error.value = userMessage(failure)
    } finally {
        loading.value = false
    }
}

/** The page from cursor on; a cursor of 0 is the first page. */
internal suspend fun GroupCommentsLoad(
    parentId: Int?, model: InboxModel, path: String, loading: MutableState<Boolean>, comments: MutableState<List<JSONObject>>,
    total: MutableIntState, before: MutableState<Int?>, error: MutableState<String>, cursor: Int,
) = loadGroupComments(parentId, model, path, loading, comments, total, before, error, cursor.takeIf { it > 0 })

/** A page of the comments under the last comment of the reply trail. */
internal suspend fun load(
    model: InboxModel, base: String, loading: MutableState<Boolean>, parents: MutableState<List<JSONObject>>,
    comments: MutableState<List<JSONObject>>, before: MutableState<Int?>, error: MutableState<String>, cursor: Int,
) = loadGroupComments(parents.value.lastOrNull()?.optInt("id"), model, base, loading, comments, null, before, error, cursor)

/** Likes or unlikes a comment, then loads the comments again with the server's counts. */
internal fun GroupCommentsLike(
    model: InboxModel, path: String, scope: CoroutineScope, parentId: Int?, loading: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>, total: MutableIntState, before: MutableState<Int?>, error: MutableState<String>, comment: JSONObject,
) {
    // No busy flag guards this path, so each tap launches its own request.
    scope.launch {
        try {
            // It sends the opposite of the state held in the row's JSON: a comment with "liked"
            // true sends {"liked": false}.
            model.api.call("$path/comments/${comment.optInt("id")}/like", "PUT", json("liked" to !comment.optBoolean("liked")))
            // A failure in either the like or the reload lands in error, below.
            refreshGroupComments(path, parentId, model, loading, comments, total, before, error)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = userMessage(failure)
        }
    }
}

/**
 * Sends the composer's comment, or the sticker when one is given, as a reply to the chosen
 * comment or else under parentId. The same client_id goes again on a retry.
 */
internal fun GroupCommentsSend(
    scope: CoroutineScope, busy: MutableState<Boolean>, model: InboxModel, path: String, parentId: Int?, request: MutableState<String>,
    body: MutableState<String>, reply: MutableState<JSONObject?>, stickers: MutableState<Boolean>, loading: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>, total: MutableIntState, before: MutableState<Int?>, error: MutableState<String>, sticker: String,
) {
    // The check, together with setting busy before launch, makes a second tap while a send is in
    // flight do nothing.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // A sticker goes with an empty body. The parent is the reply target's id when one is
            // chosen, else parentId, which is null at post level. For example, replying to comment
            // 12 inside a trail ending at 5 sends parent_id 12.
            val data = json("client_id" to request.value, "body" to if (sticker.isEmpty()) body.value.trim() else "", "parent_id" to (reply.value?.optInt("id") ?: parentId))
            if (sticker.isNotEmpty()) data.put("sticker_id", sticker)
            model.api.call("$path/comments", "POST", data)
            // The typed text is cleared only for a text send, so sending a sticker leaves the
            // draft intact.
            if (sticker.isEmpty()) body.value = ""
            // A new client_id is made only after the POST succeeds. A failed send keeps the old
            // id, and the next attempt repeats it.
            request.value = UUID.randomUUID().toString()
            reply.value = null
            stickers.value = false
            // The reload uses no cursor, so the list and total are replaced with the first page,
            // which includes the new comment.
            loadGroupComments(parentId, model, path, loading, comments, total, before, error)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = userMessage(failure)
        } finally {
            // busy is released on every outcome, which re-enables the send button.
            busy.value = false
        }
    }
}

/** A tap on a sticker: it goes as a comment of its own. */
internal class GroupCommentsClick(
    private val sticker: String, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val model: InboxModel,
    private val path: String, private val parentId: Int?, private val request: MutableState<String>, private val body: MutableState<String>,
    private val reply: MutableState<JSONObject?>, private val stickers: MutableState<Boolean>, private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>, private val total: MutableIntState, private val before: MutableState<Int?>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * It passes its own sticker id, so the composer's text is not sent with it.
     */
    override fun invoke() = GroupCommentsSend(scope, busy, model, path, parentId, request, body, reply, stickers, loading, comments, total, before, error, sticker)
}

internal fun GroupCommentsSetReply(reply: MutableState<JSONObject?>, comment: JSONObject?) { reply.value = comment }
internal fun GroupCommentsSetCommentMenu(commentMenu: MutableState<JSONObject?>, comment: JSONObject?) { commentMenu.value = comment }
internal fun GroupCommentsSetParents(parents: MutableState<List<JSONObject>>, trail: List<JSONObject>) { parents.value = trail }
internal fun GroupCommentsParents(parents: MutableState<List<JSONObject>>): List<JSONObject> = parents.value

/** Reports the comment for the reason chosen (report); the report keeps its client_id on a retry. */
internal fun reportGroupComment(
    comment: JSONObject, scope: CoroutineScope, loading: MutableState<Boolean>, comments: MutableState<List<JSONObject>>, model: InboxModel,
    path: String, busy: MutableState<Boolean>, request: MutableState<String>, error: MutableState<String>, report: JSONObject,
) {
    // busy is shared with sending, so the send button stays disabled while a report is in flight.
    busy.value = true
    scope.launch {
        try {
            // JSONObject(report.toString()) parses a fresh object, so adding client_id does not
            // change the caller's report.
            model.api.call("$path/comments/${comment.optInt("id")}/report", "POST", JSONObject(report.toString()).put("client_id", request.value))
            // As with sending, the id is renewed only after success, so a failed report repeats it
            // on retry.
            request.value = UUID.randomUUID().toString()
            model.notice("Comment reported.")
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = userMessage(failure)
        } finally {
            busy.value = false
        }
    }
}

/**
 * A post's comments at path ("groups/{group}/posts/{post}"): the reply trail at the top, each
 * comment with its first replies, likes and a menu, and the composer with its stickers.
 */
@Composable
internal fun GroupComments(model: InboxModel, state: InboxState, path: String, embedded: Boolean, close: () -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Every holder below is keyed on path, so moving to another post resets its list, draft, reply
    // target and trail.
    val loading = remember(path) { mutableStateOf(false) }
    val busy = remember(path) { mutableStateOf(false) }
    val comments = remember(path) { mutableStateOf(emptyList<JSONObject>()) }
    val total = remember(path) { mutableIntStateOf(0) }
    val before = remember(path) { mutableStateOf<Int?>(null) }
    val error = remember(path) { mutableStateOf("") }
    val body = remember(path) { mutableStateOf("") }
    // Each post starts with its own client_id for the next send or report.
    val request = remember(path) { mutableStateOf(UUID.randomUUID().toString()) }
    val reply = remember(path) { mutableStateOf<JSONObject?>(null) }
    val stickers = remember(path) { mutableStateOf(false) }
    val parents = remember(path) { mutableStateOf(emptyList<JSONObject>()) }
    val commentMenu = remember(path) { mutableStateOf<JSONObject?>(null) }
    val report = remember(path) { mutableStateOf<JSONObject?>(null) }
    // This is recomputed on every recomposition: it is the last trail comment's id, or null at the
    // post's top level.
    val parentId = parents.value.lastOrNull()?.optInt("id")
    // The sticker ids come from rememberMotionStickerIds, told whether the "dimensional-stickers"
    // extra is on.
    val available = rememberMotionStickerIds(model, extraOn(state.extras, "dimensional-stickers"))
    // The effect runs on entry and again whenever path or the trail's last id changes, each time
    // starting from cursor 0, which means the first page.
    LaunchedEffect(path, parentId) { GroupCommentsLoadAction(0, parentId, model, path, loading, comments, total, before, error)(this) }
    // embedded is a key, so changing it undoes the earlier registration and makes a new one.
    DisposableEffect(path, embedded) {
        // Only a standalone screen counts as a glass overlay; GroupCommentsDisposeResult gives the
        // cleanup that runs when the effect leaves.
        if (!embedded) model.glassOverlays += 1
        GroupCommentsDisposeResult(embedded, model)
    }
    // Back steps out one level of the trail and closes the screen only at the top level.
    BackHandler { if (parents.value.isEmpty()) close() else parents.value = parents.value.dropLast(1) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ if (parents.value.isEmpty()) close() else parents.value = parents.value.dropLast(1) }) { Icon(PhIcons.regular.arrowBack, copyText("Back")) }
            // The count shows the total from the last load that set it; reply-trail pages do not
            // change it.
            Text(copyText("Comments") + " · " + total.intValue, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        // The reply trail: each comment opened on the way to these replies.
        parents.value.forEach { Text("↳ " + it.optString("author_name") + ": " + it.optString("body"), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium) }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value.takeIf { it.isNotEmpty() }?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys must be unique in a LazyColumn; the distinctBy in loadGroupComments keeps an
            // appended page from repeating an id.
            items(comments.value, key = { it.optInt("id") }) { comment ->
                GroupCommentRow(comment, GroupCommentsLikeAction(comment, model, path, scope, parentId, loading, comments, total, before, error),
                    GroupCommentsReplyAction(comment, reply), GroupCommentsMenuAction(comment, commentMenu), GroupCommentsReplySentAction(comment, parents, reply))
                // The first replies each comment carries render indented beneath it. Their actions
                // receive the child, and the reply-trail action also receives the parent comment.
                comment.optJSONArray("replies")?.objects().orEmpty().forEach { child ->
                    Column(Modifier.padding(start = 24.dp)) {
                        GroupCommentRow(child, GroupCommentsChildLikeAction(child, model, path, scope, parentId, loading, comments, total, before, error),
                            GroupCommentsChildReplyAction(child, reply), GroupCommentsChildMenuAction(child, commentMenu), GroupCommentsChildReplySentAction(comment, child, parents, reply))
                    }
                }
            }
            // The button exists only while the server gave a cursor, and it is disabled during any
            // load.
            before.value?.let { cursor ->
                item { TextButton({ scope.launch { loadMoreComments(cursor, model, path, loading, parents, comments, before, error) } }, enabled = !loading.value) { Text(copyText("Older comments")) } }
            }
        }
        // While a reply target is set, a banner names its author. Cancel clears the target, so the
        // next send goes under parentId.
        reply.value?.let { target ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(copyText("Replying to") + " " + target.optString("author_name"), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                TextButton({ reply.value = null }) { Text(copyText("Cancel")) }
            }
        }
        // Each sticker in the row builds its own tap handler from that index in the available
        // list.
        if (stickers.value) LazyRow(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(available.size) { index -> GroupCommentsItem(available, scope, model, path, body, reply, parentId, stickers, loading, comments, total, before, busy, request, error)(this, index) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ stickers.value = !stickers.value }) { Icon(PhIcons.regular.emojiEmotions, copyText("Stickers")) }
            OutlinedTextField(body.value, { body.value = it }, Modifier.weight(1f), placeholder = { Text(copyText("Write a comment")) })
            // An empty sticker makes this send the typed body; the button needs non-blank text and
            // no send or report in flight.
            IconButton(GroupCommentsSendAction("", scope, busy, model, path, parentId, request, body, reply, stickers, loading, comments, total, before, error), enabled = body.value.isNotBlank() && !busy.value) {
                Icon(PhIcons.regular.send, copyText("Send comment"))
            }
        }
    }
    // Report closes this menu and opens the report dialog for the same comment; Reply makes the
    // comment the reply target.
    commentMenu.value?.let { comment ->
        AlertDialog(
            onDismissRequest = { commentMenu.value = null },
            title = { Text(comment.optString("author_name")) },
            text = { Text(comment.optString("body")) },
            confirmButton = { TextButton({ commentMenu.value = null; ReportComment(comment, report)() }) { Text(copyText("Report")) } },
            dismissButton = { TextButton({ commentMenu.value = null; GroupCommentsSetReply(reply, comment) }) { Text(copyText("Reply")) } },
        )
    }
    // Each reason closes the dialog, then sends {"reason": code} through GroupCommentReport, which
    // adds the shared client_id.
    report.value?.let { comment ->
        val sendReport = GroupCommentReport(comment, scope, loading, comments, model, path, busy, request, error)
        AlertDialog(
            onDismissRequest = { report.value = null },
            title = { Text(copyText("Report comment")) },
            text = {
                Column {
                    // The first value of each pair is the code sent to the server; the second is
                    // the label shown.
                    listOf("spam" to "Spam", "abuse" to "Abuse or harassment", "other" to "Something else").forEach { (reason, label) ->
                        TextButton({ report.value = null; sendReport(json("reason" to reason)) }) { Text(copyText(label)) }
                    }
                }
            },
            confirmButton = { TextButton({ report.value = null }) { Text(copyText("Cancel")) } },
        )
    }
}

/**
 * One comment's author, sticker and body, with like, reply, replies and menu buttons wired to the
 * callbacks passed in.
 */
@Composable
private fun GroupCommentRow(comment: JSONObject, like: () -> Unit, reply: () -> Unit, menu: () -> Unit, replies: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(comment.optString("author_name"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // optString turns a JSON null into the text "null", so that text is skipped along with
        // blanks.
        comment.optString("sticker_id").takeIf { it.isNotBlank() && it != "null" }?.let { StickerArtwork(it, 60) }
        comment.optString("body").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label flips between Like and Unlike with the row's liked flag and shows the
            // current like count.
            TextButton(like) { Text(copyText(if (comment.optBoolean("liked")) "Unlike" else "Like") + " · " + comment.optInt("likes")) }
            TextButton(reply) { Text(copyText("Reply")) }
            // The Replies button appears only when replies_count is above zero.
            if (comment.optInt("replies_count") > 0) TextButton(replies) { Text(copyText("Replies") + " · " + comment.optInt("replies_count")) }
            IconButton(menu) { Icon(PhIcons.regular.moreVert, copyText("More")) }
        }
    }
}
