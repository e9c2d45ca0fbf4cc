/*
 * Carries one review's uri, type, crop flag and limits, with the deferred that review awaits and
 * accept completes.
 */
package tz.co.julio.replica.media

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

data class MediaReviewRequest(
    val uri: Uri,
    val mime: String,
    val cropOnly: Boolean,
    val limitMs: Long,
    val maxBytes: Long = 15L * 1024 * 1024,
    val result: CompletableDeferred<ReviewedMedia> = CompletableDeferred()
)
