/*
 * Sits in the export's audio effect chain and leaves both the format and the samples unchanged.
 */
package tz.co.julio.replica

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

// Pass-through processor: copies the PCM input to the output unchanged.
@OptIn(UnstableApi::class)
class StatusPcmCopy : BaseAudioProcessor() {
    override fun onConfigure(format: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = format
    override fun queueInput(input: ByteBuffer) {
        // Each call sizes the output buffer to the remaining input, put drains it, and flip
        // readies it for reading.
        replaceOutputBuffer(input.remaining())
            .put(input)
            .flip()
    }
}
