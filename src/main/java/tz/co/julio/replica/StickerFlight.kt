package tz.co.julio.replica

import androidx.compose.ui.geometry.Offset

// An in-flight "flying sticker" animation; the serial tells successive
// flights apart.
data class StickerFlight(
    val message: Int,
    val sticker: String,
    val target: Offset,
    val serial: Long,
)
