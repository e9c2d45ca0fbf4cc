/*
 * Opens the video with MediaMetadataRetriever and returns its duration in milliseconds; the call
 * blocks, so callers run it on Dispatchers.IO.
 */
package tz.co.julio.replica

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

internal fun Context.readVideoDuration(picked: Uri): Long {
    val reader = MediaMetadataRetriever()
    return try {
        reader.setDataSource(this, picked)
        reader
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
    } finally {
        // Releases the retriever even when setDataSource throws.
        reader.release()
    }
}
