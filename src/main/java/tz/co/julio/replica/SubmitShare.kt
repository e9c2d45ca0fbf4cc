/*
 * Sends an incoming share to an update post, a group post or a conversation message, depending on
 * the destination state. It first checks that the session still matches, then uploads the media
 * and, for group or conversation targets, posts the returned resource ids. Upload callbacks write
 * into the progress state. Any failure other than cancellation becomes a user message in error.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun submitShare(
    model: InboxModel,
    session: Int,
    token: String,
    share: IncomingShare,
    clientId: String,
    close: () -> Unit,
    busy: MutableState<Boolean>,
    destination: MutableState<String>,
    caption: MutableState<String>,
    progress: MutableState<UploadProgress?>,
    chosen: MutableState<JSONObject?>,
    sticker: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Set before the try, so the finally clears it on every exit, cancellation included.
    busy.value = true
    try {
        // Aborts before any upload if the user id or token differs from the ones given.
        check(model.app.session.userId == session && model.app.session.token == token) { "Session changed" }
        if (destination.value == "Update") {
            // single() fails unless exactly one file was shared; a null type becomes empty and
            // fails the require below.
            val mime = model.app.contentResolver.getType(share.uris.single()).orEmpty()
            // For example "image/jpeg" passes, while "application/pdf" fails with this message.
            require(mime.startsWith("image/") || mime.startsWith("video/")) { "Choose a photo or short video." }
            model.api.upload(
                model.app,
                share.uris.single(),
                path = "moments",
                fields = listOf(
                    "caption" to caption.value,
                    "audience" to "connections",
                    "allow_reactions" to "1",
                ),
                onProgress = { progress.value = it },
            )
        } else {
            // Upload every shared file first, reporting which one of how many is in flight
            val files = share.uris.mapIndexed { index, uri ->
                model.api.upload(
                    model.app,
                    uri,
                    onProgress = { upload -> progress.value = upload.copy(fileIndex = index + 1, fileCount = share.uris.size) },
                )
            }
            // The uploads above have already run when this fails on a null target.
            val target = chosen.value!!
            val targetId = target.getString("id")
            // Any destination other than "Update" or "Group" is sent as a conversation message.
            if (destination.value == "Group") {
                model.api.call(
                    "groups/$targetId/posts",
                    "POST",
                    json(
                        "client_id" to clientId,
                        "body" to caption.value,
                        "resources" to JSONArray(files.map { it.getString("id") }),
                        "allow_repost" to true,
                        "allow_download" to true,
                    ),
                    token = token,
                )
            } else {
                // sticker.value is passed unchanged and may be null.
                model.api.call(
                    "conversations/$targetId/messages",
                    "POST",
                    json(
                        "client_id" to clientId,
                        "body" to caption.value,
                        "resources" to JSONArray(files.map { it.getString("id") }),
                        "sticker_id" to sticker.value,
                    ),
                    token = token,
                )
            }
        }
        // Reached only after every call succeeds, with close last.
        model.refreshSoon(); model.notice("Shared"); close()
    } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { error.value = userMessage(cause) } finally { busy.value = false }
}
