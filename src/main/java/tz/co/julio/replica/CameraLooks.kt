/*
 * Holds the fixed catalogue of camera looks in two lists and resolves a stored look id back to its
 * CameraLook.
 */
package tz.co.julio.replica

internal object CameraLooks {
    /**
     * General looks. "original" comes first and keeps every default, so its matrix leaves colours
     * unchanged, and get falls back to it.
     */
    val items = listOf(
        CameraLook("original", "Original"),
        CameraLook("natural", "Natural", saturation = 0.95f, contrast = 1.03f, brightness = 1f),
        CameraLook("glow", "Glow", saturation = 0.90f, contrast = 0.96f, brightness = 10f),
        CameraLook("warm", "Warm", saturation = 1.05f, contrast = 1.02f, brightness = 2f, red = 8f, blue = -8f),
        CameraLook("cool", "Cool", saturation = 0.95f, contrast = 1.02f, brightness = 2f, red = -5f, blue = 9f),
        CameraLook("mono", "Mono", saturation = 0f, contrast = 1.07f, brightness = -5f),
        CameraLook("amber", "Amber", saturation = 0.55f, contrast = 1.05f, brightness = 3f, red = 14f, blue = -15f),
        CameraLook("noir", "Noir", saturation = 0f, contrast = 1.24f, brightness = -24f),
        CameraLook("dream", "Dream", saturation = 0.80f, contrast = 0.90f, brightness = 14f, red = 7f, blue = 10f),
        CameraLook("copper", "Copper", saturation = 0.80f, contrast = 1.10f, brightness = -3f, red = 15f, blue = -8f),
        CameraLook("fade", "Fade", saturation = 0.65f, contrast = 0.82f, brightness = 22f),
    )
    /**
     * Portrait looks use the same parameters, but each id has a portrait- prefix that differs from
     * every id in items.
     */
    val portraits = listOf(
        CameraLook("portrait-soft", "Soft light", saturation = 0.96f, contrast = 0.95f, brightness = 8f, red = 2f, blue = 1f),
        CameraLook("portrait-warm", "Warm portrait", saturation = 1.02f, contrast = 1.02f, brightness = 5f, red = 9f, blue = -4f),
        CameraLook("portrait-crisp", "Crisp portrait", saturation = 0.98f, contrast = 1.09f, brightness = 2f),
    )
    /**
     * Searches items first, then portraits, and returns the first look whose id matches. An
     * unknown id gives Original instead of failing. The two lists are joined anew on each call.
     */
    fun get(id: String): CameraLook = (items + portraits).firstOrNull { it.id == id } ?: items.first()
}
