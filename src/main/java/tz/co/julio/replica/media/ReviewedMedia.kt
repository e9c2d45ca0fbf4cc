package tz.co.julio.replica.media

import android.net.Uri
import java.io.File

/** Media after review; file is the reviewed copy to delete once sent, null when the original is used. */
data class ReviewedMedia(val uri: Uri, val mime: String, val file: File? = null)
