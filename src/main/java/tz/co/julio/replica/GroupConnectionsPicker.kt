/*
 * Shows a searchable, checkable list of contacts loaded once from the "connections" call, and
 * reports each selection change as a whole new set of user ids. The caller owns the selection:
 * this code only reads `selected` and passes `selected` plus or minus one id to `choose`, so
 * checkmarks change only when the caller passes the new set back. Contacts, search text and any
 * load error are remembered here, and the name filter is reapplied on every recomposition.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable fun GroupConnectionsPicker(model: InboxModel, selected: Set<Int>, choose: (Set<Int>) -> Unit) {
    var contacts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once per entry into composition, not on each search change.
    LaunchedEffect(Unit) {
        try {
            contacts = (model.api.call("connections") as JSONObject).optJSONArray("contacts")?.objects() ?: emptyList()
        } catch (exception: CancellationException) {
            // Rethrown so that leaving composition cancels the load instead of showing it as an
            // error.
            throw exception
        } catch (exception: Exception) {
            error = exception.userMessage()
        }
    }
    // An empty search keeps every contact, because every string contains "".
    val visibleContacts = contacts.filter { contact -> contact.optString("name").contains(search, ignoreCase = true) }
    OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
    error?.let { message -> Text(message, style = MaterialTheme.typography.bodySmall) }
    // Capped at 180 dp, so longer lists scroll inside this box.
    Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
        visibleContacts.forEach { contact ->
            Row(Modifier.fillMaxWidth().clickable {
                val userId = contact.getInt("id")
                // Toggles membership: with selected {3}, tapping id 3 yields {} and tapping id 5
                // yields {3, 5}.
                choose(if (userId in selected) selected - userId else selected + userId)
            }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(contact.getInt("id") in selected, { checked ->
                    val userId = contact.getInt("id")
                    choose(if (checked) selected + userId else selected - userId)
                })
                Avatar(contact.optString("avatar_url"), contact.optString("name"), model, 30)
                Text(contact.optString("name"), Modifier.padding(start = 8.dp))
            }
        }
    }
}
