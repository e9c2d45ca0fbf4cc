/*
 * True only for the library/files path with a positive byte count.
 */
@file:JvmName("UploadProgressKt")

package tz.co.julio.replica

fun useChatChunks(path: String, mime: String, bytes: Int) =
    path == "library/files" && bytes > 0
