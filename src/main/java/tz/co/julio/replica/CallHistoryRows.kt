package tz.co.julio.replica

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Call history's cached first page, its row labels and the row actions.

internal suspend fun loadFirstPage(model: InboxModel): List<JSONObject> =
    model.app.history.read("calls-history")?.optJSONArray("calls")?.objects().orEmpty()

internal suspend fun cacheFirstPage(model: InboxModel, response: JSONObject) = model.app.history.save("calls-history", response)

internal suspend fun InboxModel.expireCall(id: String) {
    api.call("calls/$id/expire", "POST")
}

internal suspend fun InboxModel.setCallStarred(id: String, starred: Boolean) {
    api.call("calls/$id/star", "POST", json("starred" to starred))
}

internal fun durationLabel(call: JSONObject): String =
    call.optLong("duration_seconds").takeIf { it > 0 }?.let { audioTime(it * 1000) }.orEmpty()

internal fun participantSummary(call: JSONObject): String =
    call.optJSONArray("participants")?.objects()?.joinToString(", ") { it.optString("name") }.orEmpty()

internal fun dueLabel(call: JSONObject): String? =
    call.optString("recap_due").takeUnless { it.isBlank() || it == "null" }?.let { "Recap due $it" }

@Composable
internal fun GenerationBadge(mediaType: String) {
    if (mediaType.isNotBlank()) Text(copyText(if (mediaType == "video") "Video" else "Voice"), Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun AccessBadge(policy: String) {
    if (policy.isNotBlank() && policy != "null") Text(copyText(policy.replaceFirstChar(Char::uppercase)), Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
}
