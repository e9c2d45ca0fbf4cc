/*
 * Returns picked audio's duration in milliseconds, or 0 if missing or unparsable, releasing the
 * retriever in every case.
 */
package tz.co.julio.replica

import android.media.MediaMetadataRetriever
import android.net.Uri

fun readAudioDuration(activity: MainActivity, picked: Uri): Long = MediaMetadataRetriever().run {
    try { setDataSource(activity, picked); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
    finally { release() }
}
