/*
 * Shows a scrollable sheet that loads invite candidates for the call's room and lets the user tap
 * one to invite them. Tapping sends two requests in order and closes the sheet once both succeed.
 * A shared busy flag disables every row and blocks dismissal while an invite runs, and errors from
 * either loading or inviting show in the same error text.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Bottom sheet that lists accepted connections and lets the user invite one into the current call.
@Composable
internal fun CallInviteSheet(call: CallState, model: InboxModel, dismiss: () -> Unit) {
val scope = rememberCoroutineScope()
var people by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
var busy by remember { mutableStateOf(false) }
var error by remember { mutableStateOf<String?>(null) }
// Keyed on the room id, so the list loads again if the call moves to another room; a response with
// no "people" array gives an empty list.
LaunchedEffect(call.roomId) {
try {
people = model.api.call("rooms/" + call.roomId + "/invite-options").optJSONArray("people")?.let { objects(it) } ?: emptyList()
} catch (err: CancellationException) {
// Cancellation is rethrown so that leaving the composition stops the load instead of showing it as
// an error message.
throw err
} catch (err: Exception) {
error = userMessage(err)
}
}
val close = remember(dismiss) {
{
// Dismissal is ignored while an invite is in flight, so the sheet cannot close in the middle of a
// request.
if (!busy) {
dismiss()
Unit
} else Unit
}
}
StableBottomSheet(close) {
Column(
Modifier
.fillMaxWidth()
.heightIn(max = 500.dp)
.verticalScroll(rememberScrollState())
.padding(24.dp)
.navigationBarsPadding(),
verticalArrangement = Arrangement.Top,
horizontalAlignment = Alignment.Start
) {
Text(copyText("Add person"), style = MaterialTheme.typography.titleLarge)
Text(
copyText("Invite an accepted connection. Everyone in this call will see who joins."),
modifier = Modifier.padding(vertical = 12.dp),
style = MaterialTheme.typography.bodySmall
)
error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
people.forEach { person ->
ListItem(
headlineContent = { Text(person.optString("name")) },
leadingContent = { Avatar(person.optString("avatar_url"), person.optString("name"), model, 40) },
trailingContent = { Text(copyText("Invite")) },
modifier = Modifier.clickable(
enabled = !busy,
onClick = remember(scope, model, call, person, dismiss) {
{
busy = true
error = null
scope.launch {
try {
model.call(
"rooms/" + call.roomId + "/invite-member",
with(JSONObject()) {
put("user_id", person.optString("id"))
this
}
)
// Runs only after the room invite returns; if that call throws, this command is skipped and the
// sheet stays open showing the error.
model.sfuCommand(
"invite",
with(JSONObject()) {
put("user_id", person.optString("id"))
put("name", person.optString("name"))
this
}
)
dismiss()
} catch (err: Exception) {
error = userMessage(err)
} finally {
// Resets in finally, so rows become tappable again after both success and failure.
busy = false
}
}
Unit
}
}
)
)
}
// Hidden when there is an error, so a failed load shows only that message; it also shows while the
// first load is still pending.
if (people.isEmpty() && error == null) {
Text(copyText("No other accepted connections are available."), modifier = Modifier.padding(vertical = 20.dp))
}
}
}
}
