package tz.co.julio.replica

@Suppress("unused")
object PhIcons {
    val Regular: PhIconSet = PhIconSet(filled = false)
    /**
     * Default and Filled both point to the unfilled set.
     */
    val Default: PhIconSet = Regular
    val Filled: PhIconSet = Regular
    val Fill: PhIconSet = PhIconSet(filled = true)

    // Lower-case names some callers use; JvmName keeps their getters apart from the capitalised ones.
    @get:JvmName("regular") val regular: PhIconSet get() = Regular
    @get:JvmName("default") val default: PhIconSet get() = Default
    @get:JvmName("fill") val fill: PhIconSet get() = Fill

    object AutoMirrored {
        // Unfilled despite the name.
        val Filled: PhIconSet = PhIconSet(filled = false, mirrored = true)
        @get:JvmName("filled") val filled: PhIconSet get() = Filled
    }
}
