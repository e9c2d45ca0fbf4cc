/*
 * Holds four comfort settings as Compose state, so composables reading them recompose when they
 * change, and mirrors each one in the "replica-comfort" shared preferences file. Each setter
 * updates the state first and then queues an asynchronous write with apply. load restores all four
 * from that file, so until it runs the state holds the defaults below.
 */
package tz.co.julio.replica

import android.animation.ValueAnimator
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Local comfort preferences, kept in shared preferences and exposed as Compose state.
object DeviceComfort {
    /**
     * These defaults match the fallbacks that load passes to the preferences getters.
     */
    var momentHorizontal by mutableStateOf(true)
        private set

    var reducedMotion by mutableStateOf(false)
        private set

    var inboxEntrance by mutableStateOf(false)
        private set

    var inboxName by mutableStateOf("Inbox")
        private set

    fun momentLayout(
        context: Context,
        horizontal: Boolean,
    ) {
        momentHorizontal = horizontal
        context.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE).edit()
            .putBoolean("moment-horizontal", horizontal).apply()
    }

    fun load(
        context: Context,
    ) {
        val prefs = context.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE)
        momentHorizontal = prefs.getBoolean("moment-horizontal", true)
        reducedMotion = prefs.getBoolean("reduced-motion", false)
        inboxEntrance = prefs.getBoolean("inbox-entrance", false)
        // A stored name is cleaned again on load, so a blank stored value reads back as "Inbox",
        // and a 40-character one as its first 32 characters.
        inboxName = inboxEntranceName(prefs.getString("inbox-name", "Inbox").orEmpty())
    }

    fun choose(
        context: Context,
        value: Boolean,
    ) {
        reducedMotion = value
        context.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE).edit()
            .putBoolean("reduced-motion", value).apply()
    }

    fun entrance(
        context: Context,
        value: Boolean,
    ) {
        inboxEntrance = value
        context.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE).edit()
            .putBoolean("inbox-entrance", value).apply()
    }

    fun name(
        context: Context,
        value: String,
    ) {
        // The cleaned name, not the raw input, is both shown and stored.
        inboxName = inboxEntranceName(value)
        context.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE).edit()
            .putString("inbox-name", inboxName).apply()
    }

    /**
     * Motion is on only if the user has not asked for less and the system animator duration scale
     * is not zero.
     */
    fun motionEnabled(): Boolean = !reducedMotion && ValueAnimator.areAnimatorsEnabled()
}

// Drops control characters, trims, caps at 32 characters and falls back to "Inbox" when blank.
fun inboxEntranceName(value: String): String =
    buildString { value.forEach { if (!Character.isISOControl(it)) append(it) } }.trim().take(32).ifBlank { "Inbox" }
