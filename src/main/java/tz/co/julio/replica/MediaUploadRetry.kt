package tz.co.julio.replica

import android.net.Uri
import org.json.JSONObject

/** Holds a pending upload; [toString] hides the credential and the rest of the state. */
class MediaUploadRetry(
    val owner: Int,
    val credential: String,
    val target: String,
    val uris: List<Uri>,
    val voice: Boolean,
    val completed: List<JSONObject>,
    val done: () -> Unit
) {
    /**
     * Keeps the credential, URIs and callback out of any string form, such as logs.
     */
    override fun toString() = "MediaUploadRetry(redacted)"
}
