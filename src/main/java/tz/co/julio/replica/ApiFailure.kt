/*
 * IOException carrying a status, JSON error details and a retry delay, with its message taken from
 * the details.
 */
package tz.co.julio.replica

import java.io.IOException
import org.json.JSONObject

class ApiFailure(
    val status: Int,
    val details: JSONObject,
    val retryAfter: Long = 0
) : IOException(details.optString("message", "Connection unavailable. Try again."))
