/*
 * Pairs a SIM's integer id with its text label.
 */
package tz.co.julio.replica

data class SmsSim(val id: Int, val label: String)
