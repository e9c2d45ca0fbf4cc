/*
 * Immutable pair of a route string and its display label; equality compares both.
 */
package tz.co.julio.replica

internal data class ReplicaDockTab(val route: String, val label: String)
