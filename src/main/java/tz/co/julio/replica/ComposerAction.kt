/*
 * Picks the composer's main button action from recording, text and attachment state.
 */
package tz.co.julio.replica

enum class ComposerAction { REVIEW_VOICE, SEND, RECORD_VOICE }

fun composerAction(recording: Boolean, text: String, attachment: Boolean, album: Boolean) = when {
    // Recording outranks typed text.
    recording -> ComposerAction.REVIEW_VOICE
    text.isNotBlank() || attachment || album -> ComposerAction.SEND
    else -> ComposerAction.RECORD_VOICE
}
