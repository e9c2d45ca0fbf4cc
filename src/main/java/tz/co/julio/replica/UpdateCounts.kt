package tz.co.julio.replica

import kotlin.ranges.coerceAtLeast

/**
 * Counts above 99 show as "99+"; negative counts show as "0".
 */
fun updateBadge(count: Int): String = if (count > 99) "99+" else count.coerceAtLeast(0).toString()

/** Keeps the higher of the stored and the visible feed marker, never below zero. */
fun advanceFeedSeen(previous: Int, visibleLatest: Int): Int = maxOf(previous.coerceAtLeast(0), visibleLatest.coerceAtLeast(0))
