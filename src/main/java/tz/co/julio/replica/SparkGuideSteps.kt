package tz.co.julio.replica

/**
 * The lookbehind keeps the punctuation on each step. If every piece is blank, one fallback step is
 * returned.
 */
internal object SparkGuideSteps {
    // Splits after sentence punctuation, including the ideographic full stop
    fun split(lines: List<String>): List<String> =
        lines.flatMap { it.split(Regex("""(?<=[.!?])\s+|(?<=。)""")) }.map(String::trim).filter(String::isNotBlank)
            .ifEmpty { listOf("Enable this extra in Sparks, then open its tools.") }
}
