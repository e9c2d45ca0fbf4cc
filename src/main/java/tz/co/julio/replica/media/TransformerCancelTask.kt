/*
 * Runnable that cancels the transformer's export and then deletes its partial output file.
 */
package tz.co.julio.replica.media

import androidx.media3.transformer.Transformer
import java.io.File

internal class TransformerCancelTask(
    private val transformer: Transformer,
    private val out: File,
) : Runnable {
    override fun run() {
        transformer.cancel()
        out.delete()
    }
}
