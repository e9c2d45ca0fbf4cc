package tz.co.julio.replica

import kotlinx.coroutines.flow.update

internal suspend fun applyAudioProfile(model: InboxModel, value: String) {
    // Advanced "-voice" presets are only allowed when the noise-profiles extra is on.
    require(!value.endsWith("-voice") || extraOn(model.mutable.value.extras, "noise-profiles")) {
        "Enable advanced voice presets in Sparks first."
    }
    model.app.calls.profile(value)
    // The session's profile is stored, not the requested value, so state mirrors what the session
    // holds.
    model.mutable.update { it.copy(audioProfile = model.app.session.audioProfile) }
}
