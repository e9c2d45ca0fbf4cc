/*
 * Returns an action that removes the photo and selects the first one left, or null when none are
 * left.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableState

private fun RemoveChosenPhoto(chosen: Uri, photos: MutableState<List<Uri>>, uri: MutableState<Uri?>): () -> Unit = { photos.value = photos.value - chosen; uri.value = photos.value.firstOrNull() }
