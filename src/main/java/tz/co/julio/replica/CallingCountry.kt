/*
 * Describes a country by its ISO code, name and code, and derives an emoji flag and a localized
 * name.
 */
package tz.co.julio.replica

import java.util.Locale

data class CallingCountry(
    val iso: String,
    val name: String,
    val code: String,
) {
    /**
     * Maps each letter to a regional indicator, so "TZ" gives U+1F1F9 U+1F1FF. This expects
     * uppercase letters.
     */
    val flag: String
        get() = iso.map { letter -> String(Character.toChars(0x1F1E6 + letter.code - 'A'.code)) }.joinToString("")

    fun displayName(language: String): String {
        val localized = Locale("", iso).getDisplayCountry(Locale.forLanguageTag(language))
        // Falls back to name for a blank result or for "ZZ".
        return localized.takeIf { it.isNotBlank() && iso != "ZZ" } ?: name
    }
}
