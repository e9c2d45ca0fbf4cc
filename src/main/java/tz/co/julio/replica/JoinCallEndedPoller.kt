package tz.co.julio.replica

import android.os.SystemClock

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodic loop for a joined room: syncs the peer list and the effects-paused flag into the call
 * state, ends the call when the room is disconnected, and polls the server's call-ended state at
 * most every 5 s. The room and generation are re-checked after the network call, because the
 * engine may have moved on to another call while the request was in flight.
 */
internal class JoinCallEndedPoller(
    private val engine: CallEngine, private val room: Room, private val joining: Long,
    private val id: String, private val credential: String,
) {
    suspend fun run(scope: CoroutineScope) {
        // Starts at 0 so the first poll happens on the first tick.
        var due = 0L
        // Cleared once call-ended answers null; polling then stops for this room.
        var readable = true
        while (scope.isActive) {
            if (engine.room !== room || joining != engine.generation) return
            val present = room.remoteParticipants.values.toList()
            if (present.isNotEmpty() && engine.mutable.value.startedElapsed == 0L) {
                engine.mutable.value = engine.mutable.value.copy(startedElapsed = SystemClock.elapsedRealtime())
            }
            // Only publish a new state when the peers or the paused flag actually changed.
            if (engine.mutable.value.peers != present ||
                engine.mutable.value.effectsPaused != engine.effects.paused
            ) {
                engine.mutable.value = engine.mutable.value.copy(
                    peers = present,
                    tick = engine.mutable.value.tick + 1,
                    effectsPaused = engine.effects.paused,
                )
            }
            // Checked before the disconnect test, so a loop left over from a replaced call never
            // ends the newer one.
            if (engine.room !== room || joining != engine.generation) return
            if (room.state == Room.State.DISCONNECTED) {
                engine.leave()
                engine.mutable.value = CallState(error = "Call disconnected. Check your connection and call again.")
                return
            }
            val now = SystemClock.elapsedRealtime()
            // due holds the last poll time. Example: a poll at 10_000 ms means ticks at 12_000 and
            // 14_000 skip and 16_000 polls.
            if (readable && now - due >= 5_000) {
                due = now
                val ended = try {
                    engine.api.callEnded(id, credential)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so stopping the scope ends the loop instead of
                    // being read as not ended.
                    throw e
                } catch (e: ApiFailure) {
                    // Unauthorized, forbidden or gone means the call is over.
                    e.status in setOf(401, 403, 410)
                } catch (e: Exception) {
                    // Any other failure counts as not ended; the next attempt comes at least 5 s
                    // later.
                    false
                }
                if (ended == null) readable = false
                // Re-check against fresh state: the request was a suspension point.
                if (engine.room === room && joining == engine.generation && ended == true) {
                    engine.leave()
                    return
                }
            }
            // Peers and the paused flag sync every 2 s; the 5 s gate lets a poll through about
            // every third tick.
            delay(2_000)
        }
    }
}
