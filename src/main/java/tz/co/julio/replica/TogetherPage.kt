/*
 * Pairs a conversation identifier with the JSON object describing its plan.
 */
package tz.co.julio.replica

import org.json.JSONObject

data class TogetherPage(val conversation: String, val plan: JSONObject)
