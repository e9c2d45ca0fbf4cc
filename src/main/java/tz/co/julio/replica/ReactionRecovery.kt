package tz.co.julio.replica

/**
 * Picks the message ids whose reactions should be recovered.
 *
 * Returns the ids to fetch (the latest known ids plus the visible ones) and the ids
 * to prioritise (the visible known ids, or the latest known ids when none are visible).
 */
fun reactionRecoveryIds(confirmed: List<Int>, visible: List<Int>): Pair<List<Int>, List<Int>> {
    // Non-positive ids are never fetched.
    val known = confirmed.filter { it > 0 }.distinct()
    val viewport = visible.filter(known::contains).distinct().take(40)
    // Fetches at most 140 ids, since viewport ids can fall outside the latest 100.
    return (known.takeLast(100) + viewport).distinct() to viewport.ifEmpty { known.takeLast(40) }
}
