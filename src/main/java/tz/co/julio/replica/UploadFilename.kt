/*
 * Derives an upload file name from a path-like name, appending an extension based on the MIME type
 * when the name lacks one.
 */
package tz.co.julio.replica

fun uploadFilename(name: String, mime: String, voice: Boolean): String {
    val base = name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\r\\n\\\"]"), "_").take(160).ifBlank { "attachment" }
    // Voice notes always end in .m4a, so note.ogg becomes note.m4a and memo becomes memo.m4a.
    if (voice) return base.substringBeforeLast('.', base) + ".m4a"
    if (base.substringAfterLast('.', "").isNotBlank()) return base
    // Parameters after a semicolon are ignored, and an unknown type leaves the name unchanged.
    val extension = when (mime.substringBefore(';')) {
        "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"
        "video/mp4" -> "mp4"; "video/webm" -> "webm"; "application/pdf" -> "pdf"; "text/plain" -> "txt"
        "audio/mpeg" -> "mp3"; "audio/wav", "audio/x-wav" -> "wav"; "audio/mp4", "audio/x-m4a" -> "m4a"
        "audio/ogg" -> "ogg"; "audio/webm" -> "webm"; "application/ogg" -> "ogg"; else -> return base
    }
    return "$base.$extension"
}
