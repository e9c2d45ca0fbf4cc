package tz.co.julio.replica

import android.net.Uri

/**
 * Data class equality compares the URI list by contents and the text.
 */
data class IncomingShare(
  val uris: List<Uri>,
  val text: String
)
