/*
 * Loads a business screen's JSON through businessCached and writes the result into Compose state.
 * The request path is built from the search text and an optional paging cursor. A further page is
 * merged into the list already held, and support requests are fetched for an order. The loading
 * flag is set first and cleared in finally.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun businessContentLoad(
    path: String,
    model: InboxModel,
    dest: BusinessDestination,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>,
    storeMuted: MutableState<Boolean>,
    error: MutableState<String?>,
    more: Boolean,
) {
    loading.value = true
    try {
        // Search applies only to business-discovery; for example, "a b" becomes "?search=a+b".
        val suffix = if (path == "business-discovery" && search.value.isNotBlank()) {
            "?search=" + URLEncoder.encode(search.value, "UTF-8")
        } else {
            ""
        }
        // The cursor comes from the last response; a blank or literal "null" value means there is
        // no cursor.
        val cursor = data.value.optString("before").takeUnless { it.isBlank() || it == "null" }
        // With a search suffix the cursor joins with "&", giving for example
        // "business-discovery?search=x&before=42".
        val (result, cached) = businessCached(
            model,
            path + suffix + if (more && cursor != null) {
                (if (suffix.isBlank()) "?" else "&") + "before=" + cursor
            } else {
                ""
            }
        )
        if (more) {
            // The checks run in order, so a thread wins over orders, and orders win over a
            // business.
            val key = when {
                dest.thread != null -> "messages"
                dest.orders -> "orders"
                dest.business != null -> "products"
                else -> "businesses"
            }
            // Threads page backwards, so older messages go first; other lists append the new page.
            val combined = if (dest.thread != null) {
                result.optJSONArray(key)?.objects().orEmpty() + data.value.optJSONArray(key)?.objects().orEmpty()
            } else {
                data.value.optJSONArray(key)?.objects().orEmpty() + result.optJSONArray(key)?.objects().orEmpty()
            }
            // distinctBy keeps the first item for each id, so for threads the fetched copy wins
            // and for other lists the held copy wins.
            result.put(key, JSONArray(combined.distinctBy { it.optString("id") }))
        }
        // Only the requests are used here; whether they came from the cache is ignored.
        if (dest.order != null) {
            reports.value = businessCached(model, "$path/support").first
                .optJSONArray("requests")?.objects().orEmpty()
        }
        data.value = result
        offline.value = cached
        product.value = result.optJSONObject("product")
        consent.value = result.optJSONObject("business")?.optBoolean("marketing_consent") ?: false
        storeMuted.value = result.optJSONObject("business")?.optBoolean("muted") ?: false
        error.value = null
        if (dest.thread != null && !cached) {
            // Marking the thread as read is best effort; a failure here is ignored.
            runCatching {
                model.api.call(
                    "$path/read",
                    "POST",
                    json("sequence" to result.optJSONObject("thread")?.optLong("sequence"))
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled load is not shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = userMessage(e)
        // Statuses below 500 clear the held data, while server errors and other failures keep it.
        if (e is ApiFailure && e.status < 500) {
            data.value = JSONObject()
        }
    } finally {
        loading.value = false
    }
}
