package tz.co.julio.replica

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import android.os.SystemClock

import kotlin.collections.toList

/** Room event loop: state refresh, media-subscription failure surfacing and receiver volume. */
internal class JoinRoomEventsJob(private val engine: CallEngine, private val room: Room) {
    /**
     * Events from a room the engine no longer holds are dropped, so a replaced call cannot
     * overwrite the current call's state.
     */
    suspend fun run(): Nothing = room.events.events.collect { event ->
        if (engine.room !== room) return@collect
        // Every event refreshes the peer list and the connected flag, and bumps the tick.
        engine.mutable.value = engine.mutable.value.copy(
            peers = room.remoteParticipants.values.toList(),
            connected = room.state == Room.State.CONNECTED,
            tick = engine.mutable.value.tick + 1,
        )
        // The peer is here: silence the waiting tone and start the call clock once.
        if (room.remoteParticipants.isNotEmpty()) {
            engine.stopWaitingTone()
            // A zero start time means not started yet; the poller uses the same check, so
            // whichever sees a peer first sets it.
            if (engine.mutable.value.startedElapsed == 0L) {
                engine.mutable.value = engine.mutable.value.copy(startedElapsed = SystemClock.elapsedRealtime())
            }
        }
        // A track could not be subscribed: surface it to the user.
        if (event is RoomEvent.TrackSubscriptionFailed) {
            engine.mutable.value = engine.mutable.value.copy(
                error = "A participant's media could not connect. Check your connection or rejoin the call.",
            )
        }
        // Media arrived: re-apply the receiver volume and clear any earlier error.
        if (event is RoomEvent.TrackSubscribed) {
            // A volume failure is swallowed so the error below is still cleared.
            runCatching { engine.receiverVolume(room) }
            engine.mutable.value = engine.mutable.value.copy(error = null)
        }
    }
}
