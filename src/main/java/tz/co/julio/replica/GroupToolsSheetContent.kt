/*
 * Renders one group tool from two JSON objects: `data` supplies the body text, poll options and
 * accent, and `tool` supplies the title, counts, vote, closed flag and end time. A header row
 * shows an icon picked by `type`, the title and, for managers only, a clear button. Below it the
 * body text appears, then a section that depends on `type`. The `busy`, `items` and `error` states
 * are shared with every action object built here, and `busy` disables those controls while it is
 * true. `invoke` is an extension on `ColumnScope`, so callers run it inside a column.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class GroupToolsSheetContent(
    private val data: JSONObject,
    private val type: String?,
    private val model: InboxModel,
    private val conversation: String,
    private val tool: JSONObject,
    private val dismiss: () -> Unit,
    private val manager: Boolean,
    private val scope: CoroutineScope,
    private val items: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
/**
 * Lays out the header, body and per-type section in padded, evenly spaced rows.
 */
@Composable
internal operator fun ColumnScope.invoke() {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or unknown type falls back to the palette icon.
                val icon = when (type) {
                    "poll" -> PhIcons.Default.Poll
                    "event" -> PhIcons.Default.Event
                    "topic" -> PhIcons.Default.Forum
                    else -> PhIcons.Default.Palette
                }
                Icon(icon, null)
                Text(tool.optString("title"), Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.SemiBold)
                // The remembered action is the button's click handler and is rebuilt only when
                // scope, model, conversation or tool changes.
                if (manager) IconButton(remember(scope, model, conversation, tool) { DeleteGroupToolAction(model, conversation, tool, items, scope, busy, error) }, enabled = !busy.value) { Icon(PhIcons.Default.DeleteSweep, copyText("Clear")) }
            }
            // `optString` gives an empty string for a missing body, so a missing or blank body
            // shows no text.
            data.optString("body").takeUnless { it.isBlank() }?.let { Text(it) }
            // There is no else branch, so a null or unknown type shows only the header and body.
            when (type) {
                "poll" -> {
                    val options = data.optJSONArray("options")
                    // A missing `counts` array becomes an empty list, so every option then shows
                    // zero.
                    val counts = tool.optJSONArray("counts")?.objects().orEmpty()
                    // A missing options array yields no rows.
                    for (index in 0 until (options?.length() ?: 0)) {
                        // For counts [{choice:1,total:3}], option 0 shows 0 and option 1 shows 3.
                        val count = counts.firstOrNull { it.optInt("choice") == index }?.optInt("total") ?: 0
                        // The whole row takes the tap and is disabled while busy or once the poll
                        // is closed; each index remembers its own choice action.
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !busy.value && !tool.optBoolean("closed"), onClick = remember(scope, model, conversation, tool, index) { PollChoiceAction(model, conversation, tool, index, items, scope, busy, error) }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The null check matters because `optInt` on a JSON null returns 0,
                            // which would wrongly mark option 0 as selected.
                            RadioButton(selected = !tool.isNull("my_vote") && tool.optInt("my_vote") == index, onClick = null, enabled = !tool.optBoolean("closed"))
                            Text(options?.optString(index).orEmpty(), Modifier.weight(1f))
                            Text(count.toString(), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    if (tool.optBoolean("closed")) Text(copyText("Poll closed"), style = MaterialTheme.typography.labelSmall)
                }
                "event" -> {
                    // The end time is shown as the raw string from `ends_at`.
                    Text(tool.optString("ends_at"), style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // RSVP controls share the same busy, items and error state as the poll and
                        // clear actions.
                        EventRsvpRow(tool, scope, model, conversation, busy, items, error)
                    }
                    Text(copyText("Going or Maybe receives a reminder before the event."), style = MaterialTheme.typography.labelSmall)
                }
                "topic" -> OutlinedButton(remember(model, conversation, tool, dismiss) { OpenGroupToolAction(model, conversation, tool, dismiss) }) {
                    Icon(PhIcons.Default.Forum, copyText("Used"))
                    Text(copyText("Used in composer"), Modifier.padding(start = 6.dp))
                }
                "branding" -> Text("Group accent: " + data.optString("accent"))
            }
        }
}
}
