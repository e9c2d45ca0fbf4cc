/*
 * Shows a chat message's link to a shared Moment or personal post, and opens the full item when
 * tapped. isSharedMomentMessage picks between a preview card and a small text button.
 * PersonalReference reads the reference ids from the message JSON and, for shared Moments, fetches
 * a preview for the card. On tap it fetches the full item through model.api into remembered state;
 * once set, that state shows PersonalPostDetail or MomentViewer. A failed fetch raises a flag that
 * shows an alert, and each dismiss callback clears its own state to close the view.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A message counts as shared only when it has a non-blank moment id and its body starts with the
 * fixed prefix. A Moment reply with any other body gets the plain button.
 */
internal fun isSharedMomentMessage(message: JSONObject): Boolean {
    val moment = message.optJSONObject("moment_reference")?.optString("id").orEmpty()
    return moment.isNotBlank() && message.optString("body").startsWith("Shared a Moment by ")
}

@Composable
internal fun PersonalReference(message: JSONObject, model: InboxModel) {
    val momentId = message.optJSONObject("moment_reference")?.optString("id")
    // org.json's optInt gives 0 when the key is missing or not numeric, so any value of 0 or less
    // means there is no post.
    val postId = message.optInt("personal_post_reference")
    // When neither reference is usable, nothing is drawn and no state or effect is created.
    if (momentId.isNullOrBlank() && postId <= 0) return

    var moment by remember { mutableStateOf<JSONObject?>(null) }
    var post by remember { mutableStateOf<JSONObject?>(null) }
    var unavailable by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    val shared = isSharedMomentMessage(message)
    // Keying on the moment id and user id resets the preview to null when either changes, so
    // another message's or account's preview is never shown.
    val preview = remember(momentId, model.app.session.userId) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(momentId, shared, model.app.session.userId) {
        if (shared) {
            // Any failure leaves the preview null, so the card falls back to the icon and "Tap to
            // view". Cancellation is rethrown so it is not treated as a missing Moment.
            preview.value = try { model.api.call("moments/$momentId").getJSONObject("moment") } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        }
    }
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current.replicaActivity()
    // The post id wins when both ids are present. While a request runs, loading disables the tap
    // targets, and finally re-enables them on success or failure.
    fun open() {
        loading = true
        scope.launch {
            try {
                if (postId > 0) {
                    post = model.api.call("feed/posts/$postId").getJSONObject("post")
                } else {
                    moment = model.api.call("moments/$momentId").getJSONObject("moment")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only this flag reports failure, and the earlier post or moment value is left as
                // it was.
                unavailable = true
            } finally { loading = false }
        }
    }

    if (shared) {
        Surface(modifier = Modifier.fillMaxWidth().clickable(enabled = !loading, onClick = ::open), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.size(64.dp, 68.dp), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    // The thumbnail uses only a preview that has not expired. Expiry is judged by
                    // device time corrected by the server clock offset.
                    val item = preview.value?.takeIf { momentIsActive(it.optString("expires_at"), System.currentTimeMillis(), model.api.serverClockOffset) }
                    if (item?.optString("kind") == "photo") {
                        // Passes the Moment's media fields under these keys, with valid_until
                        // taken from momentCacheDeadline.
                        CachedPhoto(json("preview_url" to item.optString("media_url"), "media_version" to item.optString("media_version"), "mime_type" to item.optString("mime_type"), "valid_until" to momentCacheDeadline(item, model.api.serverClockOffset)), model, Modifier.fillMaxSize())
                    } else Box(contentAlignment = Alignment.Center) {
                        Icon(if (item?.optString("kind") == "video") PhIcons.regular.videocam else PhIcons.default.autoAwesome, null)
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text("Shared Moment", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    // optString yields "null" for a JSON null caption
                    Text(preview.value?.optString("caption")?.takeUnless { it.isNullOrBlank() || it == "null" }
                        ?: preview.value?.optString("name") ?: "Tap to view",
                        style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                    Text("Tap to view", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    } else {
        TextButton(onClick = ::open, enabled = !loading) {
            Icon(if (postId > 0) PhIcons.default.dynamicFeed else PhIcons.default.autoAwesome,
                null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
            Text(copyText(if (postId > 0) "Shared post" else "Replied to a Moment"), style = MaterialTheme.typography.labelMedium)
        }
    }
    // When no activity is available, fetched items stay in state but no viewer opens.
    activity?.let { act ->
        post?.let { PersonalPostDetail(it, model, act, dismiss = { post = null }) }
        // The viewer receives a one-item list, and closing it sets moment to null, which removes
        // it.
        moment?.let { MomentViewer(listOf(it), setOf(it.optString("id")), model, act, model.api.serverClockOffset, {}, close = { moment = null }) }
    }
    // Both the outside dismiss and the OK button clear the flag, which hides the dialog.
    if (unavailable) AlertDialog(onDismissRequest = { unavailable = false }, confirmButton = { TextButton(onClick = { unavailable = false }) { Text(copyText("OK")) } }, title = { Text(copyText("Personal post unavailable")) }, text = { Text(copyText("It may have expired or been removed.")) })
}
