/*
 * Holds one palette's id, display text, and light and dark colours.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.Color

data class AppPalette(val id: String, val name: String, val description: String, val day: Color, val night: Color)
