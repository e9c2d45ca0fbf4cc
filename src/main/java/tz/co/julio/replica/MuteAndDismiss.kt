/*
 * Posts a mute for the moment's author and then dismisses the view. On failure it shows the error
 * and sets paused back to false so playback resumes.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun InboxModel.muteAndDismiss(
    moment: JSONObject,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    paused: MutableState<Boolean>,
) {
    try {
        api.call("people/${moment.optInt("user_id")}/moment-mute", "POST")
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage()
        paused.value = false
    }
}
