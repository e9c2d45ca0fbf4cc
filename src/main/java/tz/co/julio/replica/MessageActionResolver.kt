/*
 * Works out which message actions apply from a message's JSON fields and the caller's capability
 * flags. A message without a positive id gets COPY or nothing. Any other message gets REPLY and
 * DELETE, plus actions that depend on authorship, temporariness, body text and attached resource
 * types.
 */
package tz.co.julio.replica

import org.json.JSONObject

object MessageActionResolver {
    fun eligible(
        message: JSONObject,
        owner: Int,
        canPlan: Boolean,
        canTranscribe: Boolean,
        canRemind: Boolean
    ): Set<MessageActionId> {
        // A literal "null" body string is treated as empty.
        val body = message.optString("body").takeIf { it != "null" }.orEmpty()
        val temporary = message.optJSONObject("fade") != null
        val mine = message.optInt("sender_id") == owner
        val resources = message.optJSONArray("resources")?.objects() ?: emptyList()
        // Example: id 0 with body "hi" and no fade yields only COPY.
        if (message.optInt("id") <= 0) {
            return if (temporary || body.isBlank()) emptySet() else setOf(MessageActionId.COPY)
        }

        val result = mutableSetOf(MessageActionId.REPLY, MessageActionId.DELETE)
        if (!mine && message.optInt("id") > 0) result += MessageActionId.REPORT
        // A fade object marks the message as temporary, which leaves it only REPLY, DELETE and
        // possibly REPORT.
        if (!temporary) {
            result += setOf(MessageActionId.FORWARD, MessageActionId.BOOKMARK, MessageActionId.STICKERS)
            if (body.isNotBlank()) result += setOf(MessageActionId.COPY, MessageActionId.ASSIST, MessageActionId.TRANSLATE)
            if (canPlan && body.isNotBlank()) result += MessageActionId.PLAN
            if (canRemind && !mine) result += MessageActionId.REMINDER
            if (mine) result += MessageActionId.SELECT
            if (canTranscribe && resources.any { it.optString("mime_type").startsWith("audio/") }) {
                result += MessageActionId.TRANSCRIPT
            }
            if (resources.any {
                    val mime = it.optString("mime_type")
                    mime.startsWith("image/") || mime.startsWith("video/")
                }) result += MessageActionId.MEMORY
            // saving_allowed defaults to true when absent, so one download-ready resource unlocks
            // DOWNLOAD, OPEN and SHARE.
            if (resources.any {
                    it.optBoolean("download_ready") && it.optBoolean("saving_allowed", true)
                }) result += setOf(MessageActionId.DOWNLOAD, MessageActionId.OPEN, MessageActionId.SHARE)
        }
        return result
    }
}
