/*
 * Callback taking an optional throwable, which it ignores, that posts a TransformerCancelTask to
 * the main looper so cancelling and deleting the output happen on the main thread.
 */
package tz.co.julio.replica.media

import android.os.Handler
import android.os.Looper
import androidx.media3.transformer.Transformer
import java.io.File

internal class CancelOnMainThread(
    private val transformer: Transformer,
    private val out: File,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        Handler(Looper.getMainLooper()).post(TransformerCancelTask(transformer, out))
    }
}
