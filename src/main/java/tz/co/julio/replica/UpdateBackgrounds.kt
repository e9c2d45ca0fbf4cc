/*
 * Defines named background gradients as lists of colour stops in a basic set and a premium set,
 * and turns an id into a linear gradient brush. Lookup tries basic first, then premium, then falls
 * back to iris.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object UpdateBackgrounds {
    /**
     * Colours are ARGB longs with full alpha. linkedMapOf keeps ids in the order written when
     * iterated.
     */
    val basic = linkedMapOf(
        "iris" to listOf(0xFF26264DL, 0xFF6351A4L),
        "jade" to listOf(0xFF134C41L, 0xFF287D64L),
        "ocean" to listOf(0xFF153C62L, 0xFF357FA3L),
        "rose" to listOf(0xFF612741L, 0xFFA5476DL),
        "amber" to listOf(0xFF734315L, 0xFFA96821L),
        "slate" to listOf(0xFF263443L, 0xFF506073L),
        "cocoa" to listOf(0xFF4B302CL, 0xFF896357L),
    )
    /**
     * Entries have two or three stops. No id here repeats a basic id, so checking basic first
     * hides none.
     */
    val premium = linkedMapOf(
        "aurora" to listOf(0xFF122838L, 0xFF365C62L, 0xFF805E90L),
        "velvet" to listOf(0xFF231331L, 0xFF643570L),
        "gilded" to listOf(0xFF332C23L, 0xFF8D682DL),
        "lagoon" to listOf(0xFF092D41L, 0xFF247B87L),
        "midnight" to listOf(0xFF070B1BL, 0xFF253559L),
        "cherry" to listOf(0xFF391427L, 0xFF893149L),
        "peach" to listOf(0xFF6B3441L, 0xFFAE7058L),
        "mint" to listOf(0xFF163A36L, 0xFF357B67L),
        "nebula" to listOf(0xFF171333L, 0xFF58386BL, 0xFF20355FL),
        "dusk" to listOf(0xFF263151L, 0xFF7E4960L),
        "ice" to listOf(0xFF203C4BL, 0xFF527F89L),
        "orchid" to listOf(0xFF3E2058L, 0xFF89539BL),
        "forest" to listOf(0xFF10291EL, 0xFF40614CL),
        "sunset" to listOf(0xFF3F285DL, 0xFFA24A48L, 0xFF956329L),
        "graphite" to listOf(0xFF101418L, 0xFF3E444FL),
    )
    fun brush(id: String): Brush {
        // Unknown ids fall back to the "iris" gradient.
        val entry = basic[id] ?: premium[id] ?: basic.getValue("iris")
        // Stops are spaced evenly, so "sunset" puts its three colours at 0, 0.5 and 1, running
        // corner to corner across the drawn area.
        return Brush.linearGradient(entry.map { Color(it) })
    }
}
