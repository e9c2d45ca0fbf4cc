/*
 * Holds the call-tools state for one room at a time and keeps it current by polling the room state
 * every five seconds while the app is in the foreground. open switches rooms: it cancels the poll
 * and any fetch, then resets the state; refresh merges server responses into the stored JSON.
 * change and the sheet actions send a request and then refresh. Most coroutines check that the
 * room id still matches before writing, so results from a room that was left are dropped, and
 * uploads also compare a generation counter that open bumps.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import androidx.compose.runtime.mutableStateOf

internal class RoomTools(private val app: ReplicaApp, private val scope: CoroutineScope) {
  val state = MutableStateFlow(RoomToolsState())
  internal val uploadProgress = MutableStateFlow<UploadProgress?>(null)
  private var fetch: Job? = null
  private var poll: Job? = null
  private var pending = false
  /**
   * Bumped on every open, even for the same room, so upload callbacks started earlier can tell
   * they are stale.
   */
  private var uploadGeneration = 0L

  fun open(id: String?) {
    uploadGeneration += 1
    uploadProgress.value = null
    poll?.cancel(); fetch?.cancel(); pending = false; state.value = RoomToolsState(room = id)
    if (id == null) return
    // Refreshes at once, then every five seconds, skipping ticks while the app is in the
    // background.
    refresh(); poll = scope.launch { while (isActive) { delay(5_000); if (app.foreground) refresh() } }
  }

  fun refresh() {
    // pending coalesces requests: a call made during a running fetch only sets the flag, and the
    // loop below runs once more afterwards. Three calls during one fetch cause one extra fetch,
    // not three.
    pending = true; if (fetch?.isActive == true) return; val id = state.value.room ?: return
    fetch = scope.launch { do {
      pending = false; try {
        val body = state.value.data
        // The last stored server_sequence makes the request incremental; on the first fetch it is
        // null and no query is added.
        val since = body?.optJSONObject("room")?.optInt("server_sequence")
        val response = app.api.call("rooms/$id/state${since?.let { "?since=$it" }.orEmpty()}") as JSONObject
        // The room changed while the request was in flight, so the result is discarded and the
        // loop ends.
        if (state.value.room != id) return@launch
        // A partial response replaces only its own top-level keys in a copy of the stored data.
        // Stored {room, capabilities} plus partial {room} keeps the old capabilities.
        val next = if (response.optBoolean("partial")) JSONObject((state.value.data?.toString() ?: "{}")).also { v -> response.keys().forEach { v.put(it, response.get(it)) } } else response
        state.value = state.value.copy(data = next, error = null)
        // Leave the local call when the fetched room status says it has ended.
        val live = app.calls.state.value.roomId
        val status = next.optJSONObject("room")?.optString("status").orEmpty()
        if (roomToolsCanEnd(id, live, status)) app.calls.leave()
      } catch (e: CancellationException) { throw e } catch (error: Exception) {
        // Access denied: stop refreshing, and on 401 also leave a call in this room.
        if (state.value.room == id) {
          if (error is ApiFailure && error.status in setOf(401, 403, 404)) {
            app.callDiagnostics.record("room-tools-denied", error)
            state.value = state.value.copy(error = "Call tools are unavailable. Your media connection is handled separately.")
            if (error.status == 401 && app.calls.state.value.roomId == id) app.calls.leave()
            // This return ends the loop even when another refresh is pending.
            return@launch
          }
          // Other failures keep the last data and show a message; the loop still repeats if a
          // refresh is pending.
          state.value = state.value.copy(error = error.userMessage())
        }
      }
    } while (pending && state.value.room == id) }
  }

  /**
   * True only when the capabilities array holds exactly "quick-replica." followed by the ability;
   * no data or no array gives false.
   */
  fun can(ability: String) = state.value.data?.optJSONArray("capabilities")?.let { a -> (0 until a.length()).any { a.optString(it) == "quick-replica.$ability" } } == true
  /**
   * Marks busy, sends the request and refreshes on success; busy is cleared in finally, whether or
   * not the request succeeded.
   */
  fun change(path: String, body: JSONObject = JSONObject(), method: String = "POST") { val id = state.value.room ?: return; scope.launch { state.value = state.value.copy(busy = true, error = null); try { app.api.call("rooms/$id/$path", method, body); refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { state.value = state.value.copy(error = e.message) } finally { state.value = state.value.copy(busy = false) } } }
  val error: String get() = state.value.error.orEmpty()
  fun clearError() { state.value = state.value.copy(error = null) }

  // The sheet's actions, each through its change request.
  fun raiseHand(raised: Boolean) = toggleHand(this, !raised)
  fun signal(key: String) = sendSignal(this, key)
  fun admit(person: JSONObject) = tz.co.julio.replica.admit(this, person)
  fun decide(item: JSONObject, verdict: String) = if (verdict == "confirm") confirmDecision(this, item) else rejectDecision(this, item)
  /**
   * Any unknown kind is sent as a chat message; without an assignee the id is null.
   */
  fun propose(kind: String, text: String, assignee: JSONObject? = null) = when (kind) {
    "decision" -> change("decisions", json("statement" to text))
    "action" -> change("actions", json("title" to text, "assigned_participant_id" to assignee?.optInt("id")))
    "question" -> change("questions", json("question" to text))
    else -> change("messages", json("body" to text))
  }
  fun complete(item: JSONObject) = toggleAction(this, item)
  fun saveNotes(text: String) = tz.co.julio.replica.saveNotes(this, mutableStateOf(text))
  fun startTimer(seconds: Int) = startDiscussionTimer(this, seconds)
  fun openArtifact(artifact: JSONObject) = presentArtifact(this, artifact)

  fun upload(uri: Uri) {
    val id = state.value.room ?: return
    // Progress, refresh and busy reset apply only if open has not been called since this upload
    // began.
    val generation = uploadGeneration
    scope.launch {
      state.value = state.value.copy(busy = true)
      try {
        app.api.upload(app, uri, path = "rooms/$id/files", onProgress = { progress ->
          if (state.value.room == id && generation == uploadGeneration) uploadProgress.value = progress
        })
        if (state.value.room == id && generation == uploadGeneration) refresh()
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // The error is kept for the same room even after a reopen changed the generation.
        if (state.value.room == id) state.value = state.value.copy(error = e.message)
      } finally {
        if (state.value.room == id && generation == uploadGeneration) {
          uploadProgress.value = null
          state.value = state.value.copy(busy = false)
        }
      }
    }
  }

  fun library() {
    // Needs loaded data that allows presenting artifacts.
    val room = state.value.data ?: return; if (!room.optBoolean("can_present_artifact")) return
    val id = state.value.room ?: return
    scope.launch {
      try {
        val v = app.api.call("rooms/$id/artifacts") as JSONObject
        // A reply without an artifacts array shows an empty list.
        if (state.value.room == id) state.value = state.value.copy(artifacts = v.optJSONArray("artifacts")?.objects() ?: emptyList())
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        if (state.value.room == id) state.value = state.value.copy(error = e.message)
      }
    }
  }

  // Downloads a room file and offers it through the share sheet.
  fun download(activity: MainActivity, file: JSONObject) {
    val id = state.value.room ?: return
    scope.launch {
      state.value = state.value.copy(busy = true, error = null)
      try {
        // optInt gives 0 when the file has no id.
        val uri = app.api.download(app, "rooms/$id/files/${file.optInt("id")}/download", file.optString("original_name"))
        // The read grant lets the chosen app open the downloaded uri.
        activity.startActivity(Intent.createChooser(
          Intent(Intent.ACTION_SEND).setType(file.optString("mime_type")).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save file"))
      } catch (e: CancellationException) { throw e } catch (e: Exception) { state.value = state.value.copy(error = e.message) } finally { state.value = state.value.copy(busy = false) }
    }
  }
}
