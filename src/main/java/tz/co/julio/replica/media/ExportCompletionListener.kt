/*
 * Bridges a Transformer export to a suspended coroutine. Completion resumes it with Unit. Any
 * export error resumes it with a fixed IllegalStateException, so the ExportException's detail does
 * not reach the caller.
 */
package tz.co.julio.replica.media

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ExportCompletionListener(
    private val continuation: CancellableContinuation<Unit>,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // The isActive check skips a continuation that is already cancelled or resumed, since
        // resuming it a second time would throw.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onError(
        composition: Composition,
        result: ExportResult,
        exception: ExportException,
    ) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException("Video preparation failed."))
        }
    }
}
