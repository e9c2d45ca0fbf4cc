/*
 * Pairs a question with its JSON answer and a flag for maths requests.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal data class AssistExchange(
    val question: String,
    val answer: JSONObject,
    val math: Boolean
)
