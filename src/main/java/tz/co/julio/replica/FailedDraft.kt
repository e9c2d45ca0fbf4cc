/*
 * Holds an unsent message body, its resources and client id.
 */
package tz.co.julio.replica

data class FailedDraft(
    val conversation: String,
    val user: Int,
    val clientId: String,
    val body: String,
    val resources: List<String>,
)
