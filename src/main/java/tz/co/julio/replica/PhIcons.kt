package tz.co.julio.replica

@Suppress("unused")
object PhIcons {
    val Regular: PhIconSet = PhIconSet(fill = false)
    /**
     * Default and Filled both point to the unfilled set.
     */
    val Default: PhIconSet = Regular
    val Filled: PhIconSet = Regular
    val Fill: PhIconSet = PhIconSet(fill = true)

    object AutoMirrored {
        // Unfilled despite the name.
        val Filled: PhIconSet = PhIconSet(fill = false, autoMirror = true)
    }
}
