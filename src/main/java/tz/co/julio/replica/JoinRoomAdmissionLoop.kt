/*
 * Polls a room's admission state every three seconds while the coroutine is active. A poll is
 * skipped when the app is in the background or locked. Polling stops when the room has ended, when
 * the participant is admitted and joins the call, or when the participant is turned away. A
 * non-cancellation error clears the waiting room and is reported through the model's failure
 * handler.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal suspend fun CoroutineScope.joinRoomAdmissionLoop(
    model: InboxModel,
    result: JSONObject
) {
    try {
        while (isActive) {
            delay(3_000)
            if (!model.app.foreground || model.mutable.value.appLocked) continue
            val admission = model.api.call("rooms/${result.getString("room_id")}/admission") as JSONObject
            val status = admission.optJSONObject("participant")?.optString("status")
            if (admission.optBoolean("ended")) {
                model.cancelWaiting()
                break
            }
            // These statuses count as let in: the waiting room is cleared before the call is
            // joined.
            if (status in listOf("admitted", "active", "reconnecting")) {
                model.mutable.update { it.copy(waitingRoom = null) }
                model.app.calls.join(
                    result.getString("room_id"),
                    result.optString("title")
                )
                break
            }
            // Any other status, including a null status when the participant object is absent,
            // keeps the loop polling.
            if (status in listOf("removed", "left", "denied")) {
                model.cancelWaiting()
                break
            }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        model.mutable.update { it.copy(waitingRoom = null) }
        model.failure(cause)
    }
}
