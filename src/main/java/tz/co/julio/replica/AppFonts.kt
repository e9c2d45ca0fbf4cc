/*
 * Keeps the chosen font family id in Compose state, so readers recompose when it changes, and
 * stores it in the "replica-fonts" preferences under "family". load must run before current is
 * read, or it stays "system", and choose rejects ids outside options.
 */
package tz.co.julio.replica

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppFonts {
    val options = linkedMapOf(
        "system" to "Device default",
        "rounded" to "Rounded",
        "manrope" to "Manrope · Clean",
        "outfit" to "Outfit · Modern",
        "serif" to "Editorial",
        "mono" to "Monospace"
    )
    var current by mutableStateOf("system")
        private set

    // Nothing stored means the device font; an unknown stored id falls back to "rounded".
    fun normalize(value: String?) = when (value) {
        null -> "system"
        in options -> value
        else -> "rounded"
    }

    fun load(context: Context) {
        current = normalize(context.getSharedPreferences("replica-fonts", Context.MODE_PRIVATE).getString("family", null))
    }

    fun choose(context: Context, id: String) {
        // Throws IllegalArgumentException before anything is stored.
        require(id in options)
        context.getSharedPreferences("replica-fonts", Context.MODE_PRIVATE).edit().putString("family", id).apply()
        current = id
    }
}
