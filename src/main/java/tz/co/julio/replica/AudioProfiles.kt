/*
 * Builds microphone capture and publish options for a LiveKit track from a profile key; normalize
 * maps unknown keys to "auto", and "auto" and "clear" use the default settings in both builders.
 */
package tz.co.julio.replica

import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track

object AudioProfiles {
    val labels = linkedMapOf("auto" to "Recommended", "clear" to "Clear voice", "enhanced" to "Noise reduction", "low" to "Low data", "original" to "Natural sound", "studio-voice" to "Studio voice", "travel-voice" to "Travel voice", "quiet-voice" to "Quiet voice")

    /**
     * Any key not in labels becomes "auto".
     */
    fun normalize(value: String): String = if (labels.containsKey(value)) value else "auto"

    /**
     * Only "original" disables the high-pass filter; "original" and "studio-voice" also skip noise
     * suppression, gain control and typing detection.
     */
    fun capture(value: String): LocalAudioTrackOptions = LocalAudioTrackOptions(
        noiseSuppression = value !in listOf("original", "studio-voice"),
        echoCancellation = true,
        autoGainControl = value !in listOf("original", "studio-voice"),
        highPassFilter = value != "original",
        typingNoiseDetection = value !in listOf("original", "studio-voice"),
    )

    /**
     * Bitrate is in bits per second: "travel-voice" gets 16_000, while "auto" or "clear" hit else
     * and get 32_000.
     */
    fun publish(value: String): AudioTrackPublishOptions = AudioTrackPublishOptions(
        audioBitrate = when (value) { "low", "travel-voice" -> 16_000; "quiet-voice" -> 24_000; "enhanced" -> 48_000; "original", "studio-voice" -> 64_000; else -> 32_000 },
        dtx = value !in listOf("original", "studio-voice"),
        red = true,
        source = Track.Source.MICROPHONE,
    )
}

/** Playback gain for the other side of a call: the "clear" profile lifts quiet voices a little. */
fun receiverGain(value: String): Double = if (AudioProfiles.normalize(value) == "clear") 1.25 else 1.0
