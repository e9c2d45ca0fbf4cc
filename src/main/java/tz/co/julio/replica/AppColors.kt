/*
 * Defines the selectable app palettes and turns one, with a light or dark flag, into a Material 3
 * ColorScheme. appPaletteId reads an id from a JSON extras object, appPalette resolves any id to
 * an entry of appPalettes, and replicaColors overrides the default light or dark scheme with it.
 * The "replica" id gets its own fixed ink, container, tertiary and background values, while every
 * other palette derives these from shared neutrals and its own day or night colour.
 */
package tz.co.julio.replica

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import org.json.JSONObject

/**
 * Must stay the id of an entry in appPalettes, because appPalette's fallback uses first, which
 * throws when nothing matches.
 */
const val DEFAULT_APP_PALETTE = "tidal"

// The brand's violet and jade, as the Ciao Violet and Ciao Jade palettes show them by day.
val BrandPurple = Color(0xFF4D22E2)
val BrandTeal = Color(0xFF137D68)

/**
 * Ids must be unique, since appPalette takes the first match; day supplies the action colour for
 * light schemes and night for dark ones.
 */
val appPalettes = listOf(
    AppPalette(
        id = "replica",
        name = "Ciao Violet",
        description = "Our new signature: indigo, violet and soft lavender",
        day = Color(0xFF4D22E2),
        night = Color(0xFF996EFA)
    ),
    AppPalette(
        id = "jade",
        name = "Ciao Jade",
        description = "The original, quietly confident",
        day = Color(0xFF137D68),
        night = Color(0xFF85D6BC)
    ),
    AppPalette(
        id = "tidal",
        name = "Tidal Blue",
        description = "Clear water and open horizons",
        day = Color(0xFF166C95),
        night = Color(0xFF8CCDEB)
    ),
    AppPalette(
        id = "indigo",
        name = "Indigo Night",
        description = "Deep ink, a little electric",
        day = Color(0xFF5146A8),
        night = Color(0xFFC0B9FF)
    ),
    AppPalette(
        id = "orchid",
        name = "Orchid Ink",
        description = "Soft lavender, precise detail",
        day = Color(0xFF815192),
        night = Color(0xFFE2B8EF)
    ),
    AppPalette(
        id = "ember",
        name = "Ember Copper",
        description = "Warm metal, understated glow",
        day = Color(0xFF9C502E),
        night = Color(0xFFF6B494)
    ),
    AppPalette(
        id = "woodland",
        name = "Woodland",
        description = "Grounded greens, naturally calm",
        day = Color(0xFF526D33),
        night = Color(0xFFB7D497)
    ),
    AppPalette(
        id = "mulberry",
        name = "Mulberry",
        description = "Rich berry with a velvet finish",
        day = Color(0xFF93446E),
        night = Color(0xFFF0B1D3)
    ),
    AppPalette(
        id = "graphite",
        name = "Graphite",
        description = "A restrained monochrome signature",
        day = Color(0xFF485C6B),
        night = Color(0xFFBBCBD7)
    )
)

// Unknown ids fall back to the default palette.
fun appPalette(id: String): AppPalette =
    appPalettes.firstOrNull { it.id == id } ?: appPalettes.first { it.id == DEFAULT_APP_PALETTE }

/**
 * Returns DEFAULT_APP_PALETTE unless extraOn reports the "app-colours" entry as on; then its
 * "palette" value goes through appPalette, so a missing or unknown name still yields an id present
 * in appPalettes.
 */
fun appPaletteId(extras: JSONObject): String =
    if (extraOn(extras, "app-colours")) appPalette(extra(extras, "app-colours").optString("palette")).id
    else DEFAULT_APP_PALETTE

fun replicaColors(isDark: Boolean, palette: String = DEFAULT_APP_PALETTE): ColorScheme {
    // Checked on the raw string, not the resolved palette, so only the exact id "replica" gets the
    // fixed values below, and an unknown id gets the default palette's colours with the shared
    // neutrals.
    val replica = palette == "replica"
    val selected = appPalette(palette)
    val action = if (isDark) selected.night else selected.day
    val canvas = if (isDark && replica) Color(0xFF170C68) else if (isDark) Color(0xFF1A2024) else Color.White
    val ink = if (replica) {
        if (isDark) Color(0xFFF7F4FF) else Color(0xFF171329)
    } else {
        if (isDark) Color(0xFFEDF0F2) else Color(0xFF1C272D)
    }
    val mutedText = if (isDark) Color(0xFFBCC5CC) else Color(0xFF53616B)
    val container = if (replica) {
        if (isDark) Color(0xFF361AB9) else Color(0xFFE2D6FC)
    } else {
        // The blend moves from the action colour toward the base by the fraction, so a light
        // container is 11% action and 89% white, and a dark one is 22% action and 78% of the dark
        // base.
        lerp(action, if (isDark) Color(0xFF101619) else Color.White, if (isDark) 0.78f else 0.89f)
    }
    // Matches the dark blend target above.
    val onAction = if (isDark) Color(0xFF101619) else Color.White
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    // Only the roles named here are replaced, and every other role keeps the Material 3 default
    // from base; secondary always follows primary, and tertiary does too except for replica.
    return base.copy(
        primary = action, onPrimary = onAction, primaryContainer = container, onPrimaryContainer = ink,
        secondary = action, onSecondary = onAction, secondaryContainer = container, onSecondaryContainer = ink,
        tertiary = if (replica) {
            if (isDark) Color(0xFFB4CCFB) else Color(0xFF7639FA)
        } else action, onTertiary = onAction,
        tertiaryContainer = container, onTertiaryContainer = ink,
        background = if (replica) {
            if (isDark) Color(0xFF100A4F) else Color(0xFFFFFFFF)
        } else {
            if (isDark) Color(0xFF11171B) else Color(0xFFF6F8F9)
        }, onBackground = ink,
        surface = canvas, onSurface = ink,
        surfaceVariant = if (isDark) Color(0xFF283138) else Color(0xFFEDF1F4), onSurfaceVariant = mutedText,
        surfaceTint = Color.Transparent,
        outline = if (isDark) Color(0xFF84929C) else Color(0xFF74838D),
        outlineVariant = if (isDark) Color(0xFF3B4851) else Color(0xFFDCE3E8),
        surfaceDim = if (isDark) Color(0xFF0D1215) else Color.White,
        surfaceContainerLowest = if (isDark) Color(0xFF161D21) else Color(0xFFF8FAFB),
        surfaceContainerLow = if (isDark) Color(0xFF303A41) else Color(0xFFE2E8EC),
        surfaceContainer = if (isDark) Color(0xFF11171B) else Color(0xFFDDE2E6),
        surfaceContainerHigh = if (isDark) Color(0xFF1D252A) else Color(0xFFF1F4F6),
        surfaceContainerHighest = if (isDark) Color(0xFF252E34) else Color(0xFFEAEFF2),
        surfaceBright = if (isDark) Color(0xFF343D44) else Color.White
    )
}
