/*
 * True only when observed equals current and status is a listed closing state.
 */
package tz.co.julio.replica

fun roomToolsCanEnd(
    observed: String,
    current: String?,
    status: String
): Boolean = observed == current &&
    status in setOf("ending", "ended", "cancelled", "expired", "archived")
