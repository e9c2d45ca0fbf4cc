package tz.co.julio.replica

import io.livekit.android.room.Room

/** Best-effort release of microphone and camera capture. */
internal class RejectCaptureJob(private val room: Room) {
    suspend fun run() {
        // Separate runCatching calls, so a microphone failure still lets the camera be turned off.
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        runCatching { room.localParticipant.setCameraEnabled(false) }
    }
}
