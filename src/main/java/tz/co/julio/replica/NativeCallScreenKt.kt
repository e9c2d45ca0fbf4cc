/*
 * Gives the call screen short property names over Compose state holders, so flags, the self-view
 * renderer, the preview bitmap and the focus string read and write each holder's value directly.
 * It also ties screen wake and call-mode teardown to a disposable effect. Reads inside composition
 * subscribe to the holder, and writes recompose those readers.
 */
package tz.co.julio.replica

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.telecom.CallEndpointCompat
import io.livekit.android.renderer.TextureViewRenderer

// Keeps the screen awake for anything but audio calls; released when the effect is disposed.
private fun DisposableEffectScope.keepAwakeEffect(activity: MainActivity, call: CallState): DisposableEffectResult {
    // Any kind other than the exact string "audio", including an empty one, turns keep-awake on.
    activity.keepVideoAwake(call.kind != "audio")
    return onDispose {
        // Teardown clears keep-awake even for audio calls where it was never set, and only then
        // ends call mode.
        activity.keepVideoAwake(false)
        activity.endCallMode()
    }
}

private val State<InboxState>.inbox: InboxState get() = value

/**
 * Shares its name with the Boolean roomTools below; Kotlin picks between them by receiver type.
 */
private val State<RoomToolsState>.roomTools: RoomToolsState get() = value

private val State<List<CallEndpointCompat>>.endpoints: List<CallEndpointCompat> get() = value

private val State<CallEndpointCompat?>.endpoint: CallEndpointCompat? get() = value

/**
 * Writing through these accessors sets MutableState.value, which is what notifies composition.
 */
internal var MutableState<Boolean>.audio: Boolean
    get() = value
    set(audio) { value = audio }

private var MutableState<Boolean>.effects: Boolean
    get() = value
    set(effects) { value = effects }

private var MutableState<Boolean>.roomTools: Boolean
    get() = value
    set(roomTools) { value = roomTools }

private var MutableState<Boolean>.add: Boolean
    get() = value
    set(add) { value = add }

private var MutableState<Boolean>.more: Boolean
    get() = value
    set(more) { value = more }

private var MutableState<TextureViewRenderer?>.selfRenderer: TextureViewRenderer?
    get() = value
    set(renderer) { value = renderer }

private var MutableState<Bitmap?>.lookPreview: Bitmap?
    get() = value
    set(bitmap) { value = bitmap }

private var MutableState<Boolean>.connectionSeen: Boolean
    get() = value
    set(connectionSeen) { value = connectionSeen }

private var MutableState<Boolean>.connectionCue: Boolean
    get() = value
    set(connectionCue) { value = connectionCue }

internal var MutableState<String>.focus: String
    get() = value
    set(focus) { value = focus }

private var MutableState<Boolean>.recap: Boolean
    get() = value
    set(recap) { value = recap }

private var MutableState<Boolean>.continueCall: Boolean
    get() = value
    set(continueCall) { value = continueCall }

private var MutableState<Boolean>.grid: Boolean
    get() = value
    set(grid) { value = grid }

internal fun InboxModel.micPermission(activity: MainActivity) {
    // mic() is passed as a lambda, so callPermission decides when it runs.
    activity.callPermission { mic() }
}

internal fun InboxModel.cameraPermission(activity: MainActivity) {
    // Requests only CAMERA, and camera() is handed over as the callback instead of being called
    // directly.
    activity.requirePermissions(arrayOf(Manifest.permission.CAMERA)) { camera() }
}
