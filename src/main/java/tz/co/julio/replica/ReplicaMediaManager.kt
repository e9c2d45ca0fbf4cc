/*
 * Lists unpinned records except the protected key, least recently accessed first.
 */
package tz.co.julio.replica

fun mediaTrimCandidates(records: List<RetainedMediaRecord>, protect: String?): List<RetainedMediaRecord> =
    records.filter { !it.pinned && it.key != protect }.sortedBy { it.accessed }
