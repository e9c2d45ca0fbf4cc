/*
 * Turns a send or send-multiple share intent into content URIs plus text. It returns null for
 * other actions, for more than five URIs, for any URI that is not a content URI, or when there is
 * neither a URI nor non-blank text.
 */
package tz.co.julio.replica

import android.os.Build
import android.content.Intent
import android.content.ContentResolver
import android.net.Uri

data class IncomingShare(
  val uris: List<Uri>,
  val text: String
)

fun incomingShare(intent: Intent): IncomingShare? {
    val read = intent.action == Intent.ACTION_SEND_MULTIPLE
    if (intent.action != Intent.ACTION_SEND && !read) return null
    val uris = if (read) {
        // On API 33 and above the typed extra getter is used, and older releases fall back to the
        // deprecated untyped one.
        val values = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }.orEmpty()
        values
    } else {
        listOfNotNull(
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            },
        )
    }
    /**
     * The limit counts URIs before duplicates are removed, so six copies of one URI are rejected,
     * and a single file-scheme URI rejects the whole share.
     */
    if (uris.size > 5 || uris.any { it.scheme != ContentResolver.SCHEME_CONTENT }) return null
    /**
     * Missing text becomes empty, and longer text is cut to its first 8000 characters.
     */
    val text = (intent.getStringExtra(Intent.EXTRA_TEXT) ?: "").take(8_000)
    if (uris.isEmpty() && text.isBlank()) return null
    return IncomingShare(uris.distinct(), text)
}
