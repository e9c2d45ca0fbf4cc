/*
 * Pairs a change kind with its text as one value.
 */
package tz.co.julio.replica

data class UpdateChange(val kind: String, val text: String)
