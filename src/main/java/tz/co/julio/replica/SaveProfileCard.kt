/*
 * Sends the edited card with PUT to "personal-profile", saves it to history under owner, then
 * calls dismiss. Any failure except cancellation becomes a message in error, and busy and transfer
 * are reset on every exit.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveProfileCard(
    card: JSONObject,
    model: InboxModel,
    credential: String?,
    owner: Int,
    dismiss: () -> Unit,
    shared: MutableState<Set<String>>,
    links: MutableState<String>,
    banner: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    transfer: MutableState<UploadProgress?>,
) {
    try {
        // Parsing the string form copies the card, so the caller's object stays unchanged. Links
        // keep only trimmed non-blank lines, so " a\n\n b " becomes ["a","b"].
        val payload = JSONObject(card.toString())
            .put("shared", JSONArray(shared.value.toList()))
            .put("links", JSONArray(links.value.lines().map { it.trim() }.filter { it.isNotBlank() }))
            .put("banner_resource", banner.value)
        // History is saved and dismiss runs only if the PUT returns without throwing.
        model.api.call("personal-profile", "PUT", payload, reference = credential)
        model.app.history.save("personal-profile-card", json("card" to payload), owner)
        dismiss()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.userMessage()
    } finally {
        busy.value = false
        transfer.value = null
    }
}
