/*
 * Yields null for a missing record, an unreadable owner or a failed decode, otherwise the decoded
 * payload.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal fun OfflineHistory.transformRecord(record: HistoryRecord?, owner: Int): JSONObject? =
    if (record == null || !readable(owner)) null else runCatching { decode(record.payload) }.getOrNull()
