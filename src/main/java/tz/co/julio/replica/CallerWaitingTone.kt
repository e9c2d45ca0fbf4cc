/*
 * Plays a looping call tone through MediaPlayer while a caller waits, and shouldPlayRingback
 * decides from the call's status whether that tone is due.
 */
package tz.co.julio.replica

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class CallerWaitingTone(private val context: Context) {
    private var player: MediaPlayer? = null

    fun start() {
        // A start while a player already exists is ignored, so two tones never overlap.
        if (player != null) return
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            context.resources.openRawResourceFd(R.raw.calling_tone).use { resource ->
                mediaPlayer.setDataSource(resource.fileDescriptor, resource.startOffset, resource.length)
            }
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0.55f, 0.55f)
            // A playback error tears the player down through stop, and returning true marks the
            // error as handled.
            mediaPlayer.setOnErrorListener { _, _, _ -> stop(); true }
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (_: Exception) {
            // A failure while setting up or preparing releases the half-built player.
            stop()
        }
    }

    fun stop() {
        val current = player
        // Clearing the field first lets stop run more than once safely and lets a later start
        // build a fresh player.
        player = null
        if (current == null) return
        runCatching { current.stop() }
        runCatching { current.release() }
    }
}

/**
 * True only for an unanswered outgoing call with no peer yet, within the first minute: an elapsed
 * of 59_999 passes, but 60_000 or a negative value does not.
 */
internal fun shouldPlayRingback(
    outgoing: Boolean,
    answered: Boolean,
    peerPresent: Boolean,
    elapsed: Long,
): Boolean = outgoing && !answered && !peerPresent && elapsed in 0 until 60_000
