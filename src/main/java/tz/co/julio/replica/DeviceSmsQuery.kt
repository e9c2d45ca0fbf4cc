/*
 * Carries an optional content-query selection clause and its optional arguments.
 */
package tz.co.julio.replica

data class DeviceSmsQuery(
    val selection: String?,
    val arguments: List<String>?,
)
