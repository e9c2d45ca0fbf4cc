/*
 * Builds hashed storage keys for composer drafts and keeps a composer's text in Compose state
 * synced with a draft store. The returned state loads the saved draft once per key and owner,
 * saves on every edit, and saves again on ON_STOP and on disposal, but only after the load
 * finished or the user typed.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.security.MessageDigest

internal fun composerDraftKey(transport: String, target: String, topic: Int? = null): String {
    // Throws IllegalArgumentException for any transport other than "data" or "sms", or for a blank
    // target.
    require(transport in setOf("data", "sms") && target.isNotBlank())
    // NUL separators keep the fields apart before hashing. A null topic hashes like topic 0, so
    // ("sms", "x", null) and ("sms", "x", 0) share one key.
    val input = "$transport\u0000$target\u0000${topic ?: 0}"
    return "composer-draft:${MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }}"
}

@Composable
internal fun rememberComposerDraft(
    model: InboxModel,
    key: String,
    owner: Int,
    initial: String = "",
): MutableState<String> {
    // All three states are keyed on key and owner, so changing either resets the text to initial
    // and reloads.
    val text = remember(key, owner) { mutableStateOf(initial) }
    val edited = remember(key, owner) { mutableStateOf(false) }
    val loaded = remember(key, owner) { mutableStateOf(false) }
    LaunchedEffect(key, owner) {
        val saved = model.app.drafts.read(key, owner)
        // Unless the user already typed, a blank initial value restores the saved draft
        // and a non-blank one replaces it.
        if (!edited.value) {
            if (initial.isBlank()) text.value = saved
            else model.app.drafts.save(key, owner, initial)
        }
        // This flag gates the stop and dispose saves, so an empty text seen before the load
        // finishes cannot overwrite the stored draft.
        loaded.value = true
    }
    val state = remember(key, owner) {
        object : MutableState<String> {
            override var value: String
                get() = text.value
                set(value) {
                    // Setting edited first stops a slower load from replacing what the user typed.
                    edited.value = true
                    text.value = value
                    model.app.drafts.save(key, owner, value)
                }

            override fun component1(): String = value

            override fun component2(): (String) -> Unit = { value = it }
        }
    }
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(key, owner, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && (loaded.value || edited.value)) {
                model.app.drafts.save(key, owner, text.value)
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            // A final save on disposal keeps text changed since the last stop.
            if (loaded.value || edited.value) model.app.drafts.save(key, owner, text.value)
        }
    }
    return state
}
