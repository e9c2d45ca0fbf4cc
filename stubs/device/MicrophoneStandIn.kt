// Stand-in for the phone's microphone behind MediaRecorder. Robolectric's own shadow of MediaRecorder keeps
// the settings but writes no file, so every recording would come back empty; this one writes what the
// microphone hears (the test's sound) into the recorder's output file, as the encoder would, and holds it
// when the recording stops. Tests name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class MicrophoneStandIn {
    private var output: File? = null

    @Implementation
    fun setOutputFile(path: String) { output = File(path) }

    @Implementation
    fun prepare() { checkNotNull(output) { "No output file." }.writeBytes(ByteArray(0)) }

    @Implementation
    fun stop() { output?.writeBytes(sound) }

    companion object {
        /** What the microphone hears while it records. */
        @Volatile var sound = ByteArray(0)
    }
}
