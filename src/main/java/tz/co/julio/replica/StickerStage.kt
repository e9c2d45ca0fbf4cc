/*
 * Holds Compose state for sticker flights; fly publishes a new StickerFlight only once header is
 * set, and otherwise does nothing.
 */
package tz.co.julio.replica

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class StickerStage {
    var header by mutableStateOf<Offset?>(null)
    var origin by mutableStateOf(Offset.Zero)
    var flight by mutableStateOf<StickerFlight?>(null)
    private var serial = 0L
    fun fly(message: Int, sticker: String, target: Offset) {
        if (header == null) return
        // The bumped serial makes repeated flights with the same message, sticker and target still
        // compare unequal.
        serial += 1
        flight = StickerFlight(message, sticker, target, serial)
    }
}
