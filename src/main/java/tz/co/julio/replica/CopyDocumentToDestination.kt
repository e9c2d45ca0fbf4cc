/*
 * Copies a local file into a chosen save location, calling app.current before and after the copy.
 */
package tz.co.julio.replica

import android.net.Uri
import java.io.File

fun copyDocumentToDestination(
    app: ReplicaApp,
    destination: Uri,
    owner: Int,
    credential: String,
    source: File,
) {
    app.current(owner, credential)
    // A null stream from the resolver becomes an exception that callers report as a message.
    val output = app.contentResolver.openOutputStream(destination)
        ?: throw IllegalStateException("Save location unavailable.")
    output.use { stream ->
        source.inputStream().use { input -> input.copyTo(stream) }
    }
    app.current(owner, credential)
}
