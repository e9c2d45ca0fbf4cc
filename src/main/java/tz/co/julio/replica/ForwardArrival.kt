/*
 * Value for a row's id and sequence, flagged when forwarded.
 */
package tz.co.julio.replica

data class ForwardArrival(
    val id: Int,
    val sequence: Int,
    val forwarded: Boolean,
)
