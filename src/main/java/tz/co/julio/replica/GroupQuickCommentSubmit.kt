/*
 * Posts a quick comment on a post in the active group and reports the outcome through state owned
 * by the caller.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun InboxModel.submitQuickComment(
    state: InboxState,
    post: JSONObject,
    onChanged: () -> Unit,
    request: MutableState<String>,
    body: MutableState<String>,
    retry: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        api.call(
            "groups/${state.active}/posts/${post.optInt("id")}/comments",
            "POST",
            json("client_id" to request.value, "body" to body.value)
        )
        body.value = ""
        // The client id is replaced only after a success, so a retry after a failure resends the
        // same id.
        request.value = UUID.randomUUID().toString()
        retry.value = false
        onChanged()
    } catch (error: CancellationException) {
        // Rethrowing keeps cancellation from being shown to the user as an error.
        throw error
    } catch (error: Exception) {
        retry.value = true
        notice(error.userMessage())
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
    }
}
