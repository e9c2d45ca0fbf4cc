/*
 * Returns an action that sets background to the given color string.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

private fun SetBackgroundAction(color: String, background: MutableState<String>): () -> Unit = { background.value = color }
