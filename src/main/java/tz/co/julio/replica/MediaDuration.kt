/*
 * Reads a media item's duration from its metadata on the IO dispatcher, returning 0 when the field
 * is missing or not numeric.
 */
package tz.co.julio.replica

import android.media.MediaMetadataRetriever
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readMediaDuration(model: InboxModel, uri: Uri): Long = withContext(Dispatchers.IO) {
    val metadata = MediaMetadataRetriever()
    try {
        metadata.setDataSource(model.app, uri)
        metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
    } finally {
        // Runs even if setDataSource throws, so the retriever is released.
        metadata.release()
    }
}
