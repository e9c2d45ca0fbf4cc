/*
 * Renders a bottom-sheet action menu for one moment held as a JSONObject, with a thumbnail or
 * avatar header and action rows whose visibility depends on whether the signed-in user owns the
 * moment. Most actions are handed back through caller-supplied lambdas. Only the save-permission
 * switch talks to the server itself, sending a PATCH through model.api and then copying the
 * accepted value into local state and into the moment object. A shared busy flag disables the
 * switch and the delete row while that request runs, and any failure appears as an error line
 * beneath the save row.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun MomentActionSheet(
    moment: JSONObject, thumbnail: ByteArray?, model: InboxModel, profile: () -> Unit,
    more: () -> Unit, share: () -> Unit, report: () -> Unit, mute: () -> Unit,
    delete: () -> Unit, dismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val id = moment.optString("id")
    // Keyed on id, so the switch resets to the moment's stored allow_save when a different moment
    // is shown; busy and error are not keyed and carry over.
    var allowed by remember(id) { mutableStateOf(moment.optBoolean("allow_save")) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(dismiss, sheetState = state) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (thumbnail != null) AsyncImage(thumbnail, null, Modifier.size(64.dp), contentScale = ContentScale.Crop)
                else Avatar(moment.optString("avatar_url"), moment.optString("name"), model, 54)
                Column(Modifier.weight(1f)) {
                    // The caption falls back to the poster's name when it is blank or the literal
                    // string "null", which is what optString yields for a JSON null value.
                    Text(moment.optString("caption").let { if (it.isBlank() || it == "null") null else it } ?: moment.optString("name"), maxLines = 2, style = MaterialTheme.typography.titleSmall)
                    Text(moment.optString("created_at").conversationAge(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            HorizontalDivider()
            GlassActionRow("View profile", PhIcons.Default.Person, click = profile)
            // Only the text before the first space of the name is used, so "Ada Lovelace" gives
            // "More from Ada"; a name with no space is used whole.
            GlassActionRow("More from ${moment.optString("name").substringBefore(" ")}", PhIcons.Default.PersonSearch, click = more)
            GlassActionRow("Share moment", PhIcons.Default.Share, click = share)
            // Delete visibility comes from canDeleteMoment, separate from the plain user_id
            // ownership checks used below.
            if (canDeleteMoment(moment, model.app.session.userId)) {
                GlassActionRow("Delete moment", PhIcons.Default.Delete, danger = true, enabled = !busy, click = delete)
            }
            if (moment.optInt("user_id") == model.app.session.userId) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Allow others to save")
                        Text("You can always save your own Moment.", style = MaterialTheme.typography.labelSmall)
                    }
                    // The PATCH carries the requested value, but the switch only flips once the
                    // call returns, because allowed is set after it; on failure it keeps the old
                    // value and the message is shown.
                    Switch(allowed, enabled = !busy, onCheckedChange = { chosen -> scope.launch {
                        busy = true
                        try {
                            model.api.call("moments/${moment.getString("id")}/preferences", "PATCH", json("allow_save" to chosen))
                            allowed = chosen
                            moment.put("allow_save", chosen)
                            error = null
                        } catch (error: CancellationException) {
                            throw error
                        } catch (exception: Exception) {
                            error = userMessage(exception)
                        } finally { busy = false }
                    } })
                }
            }
            // The save row always shows for the owner, matching the switch's note, and for others
            // only while allowed is true.
            if (allowed || moment.optInt("user_id") == model.app.session.userId) MomentSaveRow(moment, model)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Report and mute appear only on moments by other users, the reverse of the owner-only
            // switch.
            if (moment.optInt("user_id") != model.app.session.userId) {
                GlassActionRow("Report", PhIcons.Default.Flag, click = report)
                GlassActionRow("Mute ${moment.optString("name").substringBefore(" ")}'s moments", PhIcons.Default.NotificationsOff, click = mute)
            }
        }
    }
}
