/*
 * Maps each emitted stored record to its decoded JSON, or to null, through transformRecord.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

internal fun OfflineHistory.observeRecordMap(source: Flow<HistoryRecord?>, owner: Int): Flow<JSONObject?> =
    source.map { transformRecord(it, owner) }
