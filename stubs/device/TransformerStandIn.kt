// Stand-in for the phone's media encoders behind Media3's Transformer, which Robolectric lacks (it has no
// MediaCodec encoders): an export copies its source file to the output unchanged and reports the export
// complete to the Transformer's listeners. It keeps the clip each export asked for (start and end in ms), as
// the phone's export would cut it. Tests name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@OptIn(UnstableApi::class)
@Implements(Transformer::class)
class TransformerStandIn {
    @RealObject private lateinit var real: Transformer

    @Implementation
    fun start(item: EditedMediaItem, path: String) {
        val media = item.mediaItem
        clips += media.clippingConfiguration.startPositionMs to media.clippingConfiguration.endPositionMs
        RuntimeEnvironment.getApplication().contentResolver.openInputStream(media.localConfiguration!!.uri)!!.use { input ->
            File(path).outputStream().use { input.copyTo(it) }
        }
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(item).build()).build()
        val listeners = ReflectionHelpers.getField<ListenerSet<Transformer.Listener>>(real, "listeners")
        listeners.queueEvent(C.INDEX_UNSET) { it.onCompleted(composition, ExportResult.Builder().build()) }
        listeners.flushEvents()
    }

    companion object {
        val clips = java.util.concurrent.CopyOnWriteArrayList<Pair<Long, Long>>()
    }
}
