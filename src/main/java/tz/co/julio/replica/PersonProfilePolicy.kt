/*
 * Normalizes profile inputs: blank or "null" text becomes null, an unlisted or disabled palette
 * becomes jade, and row counts clamp to 0..5.
 */
package tz.co.julio.replica

internal object PersonProfilePolicy {
    fun shared(value: String?): String? = value?.trim()?.takeIf { it.isNotBlank() && it != "null" }

    fun palette(enabled: Boolean, choice: String?): String =
        if (enabled && choice in listOf("jade", "ocean", "velvet", "gilded", "graphite")) choice!! else "jade"

    fun visibleRows(count: Int): Int = count.coerceIn(0, 5)
}
