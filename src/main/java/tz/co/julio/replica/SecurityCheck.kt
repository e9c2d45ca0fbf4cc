/*
 * Data for one security check: a title, a detail, a nullable ready flag and a section.
 */
package tz.co.julio.replica

data class SecurityCheck(val title: String, val detail: String, val ready: Boolean?, val section: String)
