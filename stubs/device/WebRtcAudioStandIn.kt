// Stand-in for a piece of the WebRTC library LiveKit is built against (webrtc-sdk 137) that the served
// WebRTC library (125) lacks: the audio buffer callback LiveKit's audio dispatcher implements. Without
// it the room's audio track classes can't load. It only declares the callback; no audio runs through it.
@file:Suppress("ClassName")
package livekit.org.webrtc.audio

import java.nio.ByteBuffer

interface `JavaAudioDeviceModule$AudioBufferCallback` {
    fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
}
