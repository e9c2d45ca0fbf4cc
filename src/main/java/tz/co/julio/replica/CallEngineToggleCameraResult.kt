/*
 * Turns the local camera on or off for the given room, creating, starting and publishing a
 * 640x480, 24 fps camera track the first time, and otherwise re-enabling or muting the existing
 * track. After each suspending step it checks that the engine's room is still the one passed in.
 * Only then does it update the shared call state, record a diagnostic event and report the camera
 * state for the id.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import java.util.concurrent.CancellationException

suspend fun CallEngine.toggleCameraResult(
    on: Boolean,
    current: Room,
    wasRejected: Boolean,
    id: String
) {
    if (on) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) error("Camera permission is unavailable.")
        // Reset before capture starts so that a rejection recorded while the track is starting is
        // caught by the later check and fails this attempt.
        cameraCaptureRejected = false
        // Start the call service with camera capture before opening the camera.
        ContextCompat.startForegroundService(
            context,
            Intent(context, ActiveCallService::class.java).putExtra(
                "camera",
                true
            )
        )
        if (cameraTrack == null) {
            val video = LocalVideoTrackOptions(
                captureParams = VideoCaptureParameter(640, 480, 24)
            )
            val track = current.localParticipant.createVideoTrack("camera", video, effects)
            // Any failure, including the cancellation below, tears the new track down in order,
            // each step wrapped so one failing cleanup does not skip the rest; cameraTrack stays
            // null, so the next call builds a fresh track.
            try {
                track.start()
                track.startCapture()
                if (!current.localParticipant.publishVideoTrack(
                        track,
                        VideoTrackPublishOptions(source = Track.Source.CAMERA)
                    )
                ) error("Camera could not be connected.")
                // The room may have been replaced while publishing suspended, so the track is
                // withdrawn from the old room and the attempt is abandoned.
                if (room !== current) {
                    current.localParticipant.unpublishTrack(track)
                    throw CancellationException("Call ended")
                }
                if (cameraCaptureRejected) error("Android camera permission is unavailable.")
                cameraTrack = track
            } catch (e: Exception) {
                runCatching { current.localParticipant.unpublishTrack(track) }
                runCatching { track.stopCapture() }
                runCatching { track.stop() }
                runCatching { track.dispose() }
                throw e
            }
        } else {
            // After a rejected capture, the existing track is restarted before it is re-enabled.
            if (wasRejected) {
                cameraTrack?.start()
                cameraTrack?.startCapture()
            }
            if (!current.localParticipant.setCameraEnabled(true)) error("Camera unavailable.")
        }
    } else {
        if (!current.localParticipant.setCameraEnabled(false)) error("Camera unavailable.")
    }
    // Checked again so state is never updated for a room that ended during the enable or disable
    // call.
    if (room !== current) throw CancellationException("Call ended")
    mutable.value = mutable.value.copy(camera = on, error = null)
    app.callDiagnostics.record(
        if (on) "camera-published" else "camera-muted"
    )
    reportCameraState(current, id, on)
}
