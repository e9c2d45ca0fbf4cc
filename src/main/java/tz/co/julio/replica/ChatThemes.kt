package tz.co.julio.replica

/**
 * Insertion order is the catalog order; keys are slugs used in asset paths.
 */
val originalChatThemes = linkedMapOf(
    "linen" to "Linen",
    "tide" to "Tide",
    "opal" to "Opal",
    "sundial" to "Sundial",
    "paperplane" to "Paperplane",
    "canopy" to "Canopy",
    "orbit" to "Orbit",
    "terracotta" to "Terracotta",
    "afterglow" to "Afterglow",
    "blueprint" to "Blueprint",
    "nocturne" to "Nocturne",
    "obsidian" to "Obsidian",
    "eclipse" to "Eclipse",
    "lilac-drift" to "Lilac Drift",
    "stellar-ink" to "Stellar Ink",
    "prism-dawn" to "Prism Dawn",
    "moon-paper" to "Moon Paper",
    "aurora-grid" to "Aurora Grid",
)

/**
 * Light themes first, then dark, each keeping catalog order.
 */
val orderedChatThemes: List<String>
    get() = originalChatThemes.keys.filterNot { darkChatTheme(it) } + originalChatThemes.keys.filter { darkChatTheme(it) }

/** Dark themes are drawn fully opaque; light ones at 75%, or 40% behind dark text. */
fun chatThemeOpacity(id: String, dark: Boolean): Float =
    if (darkChatTheme(id)) 1f else if (dark) 0.4f else 0.75f

/**
 * Asset functions throw IllegalArgumentException for ids outside the catalog.
 */
fun validChatTheme(id: String) = id in originalChatThemes

/** Maps a catalog slug to its bundled SVG. */
fun chatThemeAsset(id: String, preview: Boolean = false): String {
    require(validChatTheme(id))
    return "ChatThemes/$id.svg"
}

fun localChatTheme(id: String): String {
    require(validChatTheme(id))
    return "file:///android_asset/${chatThemeAsset(id)}"
}

/** The catalog's night themes, drawn for dark text-on-light reversed. */
fun darkChatTheme(id: String) = id in setOf("blueprint", "nocturne", "obsidian", "eclipse", "stellar-ink", "aurora-grid")
