/*
 * Maps a setting's field name and stored option value to one help sentence, with no state, so
 * calls may come in any order. An outer match picks the field. Some fields then branch on the
 * value, while others return one sentence whatever the value is. Any field not listed, and any
 * value not listed under a field that branches, falls through to generic wording instead of
 * failing. The "photos" sentence is returned as it stands, with its literal {count} placeholder.
 */
package tz.co.julio.replica

/** Plain-language descriptions anchored to each option's field and stored value. */
object ChoiceHelp {
    /**
     * Matching uses exact, case-sensitive string equality. For example, ("theme", "ocean") gives
     * the cool blue sentence, but ("theme", "Ocean") falls to the generic palette sentence. The
     * six appearance fields share one palette table, and several values map to the same sentence,
     * such as "sky" and "ocean". The two-way fields "trigger", "density", "fit" and "sound" test
     * for one value, and anything else gets the other sentence. So ("density", "") or ("density",
     * "comfortable") both return the extra-spacing text. "trigger" tests two values before its
     * default. "pack" and "reactions" return identical text. An unknown "effect" value gets the
     * celebration sentence.
     */
    fun text(field: String, value: String): String = when (field) {
        "theme", "viewer_theme", "background", "palette", "color", "cover" -> when (value) {
            "midnight", "ink", "graphite" -> "Deep neutral tones. Only your view changes."
            "lavender", "velvet", "plum" -> "Soft purple tones. Only your view changes."
            "gilded", "gold", "sand" -> "Warm golden tones. Only your view changes."
            "sky", "ocean" -> "Cool blue tones. Only your view changes."
            "jade" -> "A calm green palette. Only your view changes."
            "none", "default" -> "Use the standard appearance without an extra palette."
            else -> "Use this palette in your own view; other people keep their choices."
        }
        "style" -> "Choose the shape of your outgoing bubbles. Only your view changes."
        "effect" -> when (value) {
            "off" -> "Keep reactions and stickers still."
            "orbit" -> "A gentle turn around the sticker, on arrival or tap."
            "flip" -> "A short turn reveals the sticker, on arrival or tap."
            "header-drop" -> "New stickers glide from the chat header into their message."
            "bounce" -> "A short bounce on arrival or tap, without endless motion."
            "ripple", "halo" -> "A brief glow expands around the reaction or sticker."
            else -> "Play a short celebration when a reaction appears."
        }
        "photos" -> "Photos advance after {count} seconds. Hold the update to pause."
        "pack" -> "Choose the reaction artwork shown in your picker. Reactions remain shared."
        "trigger" -> if (value == "arrival") "Animate new stickers only; old history stays still." else
            if (value == "tap") "Stickers move only when you tap them." else
            "Animate new arrivals and replay on tap."
        "density" -> if (value == "compact") "Smaller rows show more conversations at once." else
            "Extra spacing makes conversation rows easier to read."
        "size" -> "Adjust message text size without changing anyone else’s screen."
        "fit" -> if (value == "contain") "Show the whole video frame; empty edges may remain." else
            "Fill the video area; some edges may be cropped."
        "sound" -> if (value == "muted") "Update videos start quietly. You can enable sound while viewing." else
            "Update videos start with sound. You can mute them while viewing."
        "conversation_left", "conversation_right" -> when (value) {
            "archive" -> "Move this chat to Archived, or restore it. New direct messages reopen it."
            "hide" -> "Open the chat-lock form. A private phrase is required; nothing is hidden silently."
            "delete" -> "Asks before removing your chat history. The other person keeps their copy."
            else -> "Leave this swipe direction without an action."
        }
        "layout" -> "Choose how updates or participants are arranged on your screen."
        "motion" -> "Your avatar moves briefly. Reduced motion keeps it still."
        "seconds" -> "Choose your maximum trimmed video length. The original full video is never uploaded."
        "portrait" -> "Apply on-device lighting to your call camera. This is not face retouching."
        "profile" -> "Tune voice processing on your device. Compare presets with your own microphone."
        "filter" -> "Start your inbox with this filter; no conversation is deleted."
        "reactions" -> "Choose the reaction artwork shown in your picker. Reactions remain shared."
        "typeface" -> "Choose the lettering used for your update captions."
        else -> "Choose this style for your own view."
    }
}
