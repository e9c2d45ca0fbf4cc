package tz.co.julio.replica

// Bundled art stickers: sticker id to its display label.
val artStickers: LinkedHashMap<String, String> = linkedMapOf(
    "art-orbit" to "Orbit",
    "art-balloon" to "Balloon",
    "art-rocket" to "Launch",
    "art-crystal" to "Crystal",
    "art-heart" to "Heartglow",
    "art-butterfly" to "Flutter",
    "art-bloom" to "Bloom",
    "art-coffee" to "Coffee break",
    "art-moon" to "Moonrise",
    "art-sunrise" to "New day",
    "art-cloud" to "Soft cloud",
    "art-rainbow" to "Rainbow",
    "art-comet" to "Comet",
    "art-paperplane" to "On my way",
    "art-gift" to "Surprise",
    "art-music" to "Good rhythm",
    "art-bolt" to "Bright idea",
    "art-wave" to "Ocean wave",
    "art-mountain" to "Adventure",
    "art-lotus" to "Quiet moment",
    "art-fire" to "Warm spark",
    "art-jellyfish" to "Drift",
    "art-star" to "Starlight",
    "art-peace" to "Together",
)

// The motion effects a sticker may use; "off" disables motion.
val stickerMotionChoices = setOf(
    "bounce",
    "header-drop",
    "orbit",
    "ripple",
    "flip",
    "off",
)

/**
 * Artwork path for a sticker id: motion stickers with a well-formed name
 * resolve to their animated WebP artwork on the asset host, art stickers to
 * their bundled SVG; unknown ids have no mapping.
 */
fun stickerAsset(id: String): String? {
    // Only lowercase letter or digit segments joined by single hyphens pass, so the name cannot
    // put slashes or dots into the URL path. A malformed motion id falls through and maps to null.
    if (id.startsWith("motion-") && id.removePrefix("motion-").matches(Regex("[a-z0-9]+(-[a-z0-9]+)*"))) {
        // The artwork is on the app's server (the replica.origin setting, as ReplicaApi's); trimEnd
        // leaves exactly one slash between the host and the path.
        return "${(System.getProperty("replica.origin") ?: "https://replica.example/").trimEnd('/')}/StickerArtwork/Replica_Transparent_Animated_WebP/WEBP/${id.removePrefix("motion-")}.webp"
    }
    // For example, "art-moon" maps to replica-stickers/moon.svg.
    return if (id in artStickers) "file:///android_asset/replica-stickers/${id.removePrefix("art-")}.svg" else null
}

/**
 * Studio, motion and sculpt stickers are the picture alone, so their message
 * body is empty; any other message keeps its body.
 */
fun stickerMessageBody(id: String?, body: String): String {
    // A null id keeps its body.
    val studio = id != null && id.startsWith("studio-")
    val motion = id != null && id.startsWith("motion-")
    val sculpt = id != null && id in sculptStickers
    return if (studio || motion || sculpt) "" else body
}

/**
 * Whether a sticker's motion effect may play: never with reduced motion or
 * for an unknown or "off" effect; otherwise when the trigger is "both" or
 * matches the occasion (arrival or tap).
 */
fun stickerMotionEnabled(effect: String, trigger: String, arrival: Boolean, reducedMotion: Boolean): Boolean {
    if (reducedMotion || effect !in stickerMotionChoices || effect == "off") return false
    // A trigger that is in neither set never plays.
    val allowed = if (arrival) setOf("both", "arrival") else setOf("both", "tap")
    return trigger in allowed
}
