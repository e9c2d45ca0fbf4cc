/*
 * Routes picked image and video uris through an interactive review, one request at a time, and
 * returns either the original uri or a cache file shared through the app's FileProvider. review
 * publishes a request into pending, where a screen can observe it, then suspends until accept
 * completes the request or cancel cancels it. The mutex makes callers wait, so review sets pending
 * only under the lock. Reviewed files live in the cache's media-review folder; reviewFile prunes
 * old ones and releaseReviewedPreview deletes one.
 */
package tz.co.julio.replica.media

import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An unknown type arrives as an empty string, which matches neither prefix, so it skips review.
 */
fun reviewableMedia(mime: String) = mime.startsWith("image/") || mime.startsWith("video/")

// True when the uri already points into one of the app's own prepared media folders.
fun preparedMediaPath(authority: String?, ownAuthority: String, path: String?) =
    authority == ownAuthority && path?.substringAfter('/')?.substringBefore('/') in setOf(
        "media-review", "profile-crop", "status-video", "status-audio"
    )

/**
 * Each call first deletes files older than 86_400_000 ms (24 hours), then returns a new UUID-named
 * path without creating the file.
 */
fun reviewFile(context: android.content.Context, suffix: String): File {
    val dir = File(context.cacheDir, "media-review").apply { mkdirs() }
    // Drop review files older than a day.
    dir.listFiles()?.filter { it.isFile && it.lastModified() < System.currentTimeMillis() - 86_400_000L }?.forEach { it.delete() }
    return File(dir, "${java.util.UUID.randomUUID()}$suffix")
}

fun releaseReviewedPreview(context: android.content.Context, uri: Uri?) {
    // Only uris shaped as authority/media-review/name are handled; anything else is left alone.
    if (uri?.authority != "${context.packageName}.files" || uri.pathSegments.size != 2 || uri.pathSegments[0] != "media-review") return
    val name = uri.lastPathSegment ?: return
    // The name must be a 36-character UUID plus a known suffix, and the canonical parent check
    // confirms the file sits directly in the folder.
    if (!name.matches(Regex("[a-f0-9-]{36}\\.(jpg|mp4|webm)"))) return
    val dir = File(context.cacheDir, "media-review").canonicalFile
    val file = File(dir, name).canonicalFile
    if (file.parentFile == dir) file.delete()
}

class MediaReviewQueue {
    private val mutex = Mutex()
    @Volatile
    var available = false
    val pending = MutableStateFlow<MediaReviewRequest?>(null)

    suspend fun review(
        context: android.content.Context,
        uri: Uri,
        cropOnly: Boolean = false,
        limitMs: Long = 120_000L,
        maxBytes: Long = 15L * 1024L * 1024L,
    ): ReviewedMedia {
        val mime = context.contentResolver.getType(uri).orEmpty()
        // Not available, not image or video, or already prepared: the original uri is returned
        // unchanged.
        if (!available || !reviewableMedia(mime) || preparedMediaPath(
                uri.authority,
                "${context.packageName}.files",
                uri.path
            )
        ) {
            return ReviewedMedia(uri, mime)
        }
        return mutex.withLock {
            // Checked again after the wait, because available may have changed while this caller
            // was queued.
            check(available) { "Open the app before reviewing media." }
            val request = MediaReviewRequest(uri, mime, cropOnly, limitMs, maxBytes)
            pending.value = request
            try {
                request.result.await()
            } finally {
                // A cancelled caller also cancels the deferred, and pending is cleared only while
                // it still holds this request.
                if (!request.result.isCompleted) request.result.cancel()
                if (pending.value === request) pending.value = null
            }
        }
    }

    fun cancel() {
        // The waiting review call then throws a CancellationException.
        pending.value?.result?.cancel(CancellationException("Media review cancelled"))
        pending.value = null
    }

    fun accept(context: android.content.Context, request: MediaReviewRequest, file: File, mime: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // complete returns false when the request was already cancelled or completed, so the file
        // has no receiver and is deleted.
        if (!request.result.complete(ReviewedMedia(uri, mime, file))) file.delete()
    }
}
