package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The composer tools: the tools button, its sheet's cards, the dialog frame each tool opens, and
// the quick replies (organiser items of kind "reply", cached as "organisers" for offline use).

@Composable
fun composerToolsLabel() {
    Icon(PhIcons.Default.Bolt, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(copyText("Tools"))
}

@Composable
fun composerToolsHeader() = Text(copyText("Composer tools"), style = MaterialTheme.typography.titleLarge)

@Composable
fun ComposerToolCard(title: String, detail: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    ElevatedCard(onClick, Modifier.fillMaxWidth(), enabled = enabled) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null)
            Column {
                Text(copyText(title), style = MaterialTheme.typography.titleMedium)
                Text(copyText(detail), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A tool's dialog. While busy it cannot be closed, so a request always finishes in front of the person. */
@Composable
fun ComposerToolFrame(
    title: String,
    subtitle: String,
    icon: ImageVector,
    busy: Boolean,
    onDismiss: () -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = AlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    icon = { Icon(icon, null) },
    title = { Text(copyText(title)) },
    text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(copyText(subtitle), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            content()
        }
    },
    confirmButton = { Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) { actions() } },
    dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(copyText("Close")) } },
)

/** The text a tool acts on, or what to do when there is none. */
@Composable
fun DraftPreview(title: String, body: String, emptyText: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(copyText(title), style = MaterialTheme.typography.labelLarge)
        if (body.isBlank()) Text(copyText(emptyText), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else Text(body, maxLines = 6, overflow = TextOverflow.Ellipsis)
    }
}

// The organisers this account saw last, for the sheets before (or without) the network.
suspend fun loadQuickReplyData(model: InboxModel, owner: Int): JSONObject? = model.app.history.read("organisers", owner)

// Keeps the fresh organisers, replies included, for the next start and for offline use.
suspend fun loadQuickReplyItems(model: InboxModel, owner: Int, data: MutableState<JSONObject?>) {
    data.value?.let { model.app.history.save("organisers", it, owner) }
}

@Composable
fun quickRepliesHeader() = Text(copyText("Quick replies"), style = MaterialTheme.typography.titleLarge)

@Composable
fun quickRepliesEmpty() = Text(copyText("No quick replies yet. Save them in Sparks → Quick replies."), color = MaterialTheme.colorScheme.onSurfaceVariant)

/** A saved reply: choosing it puts its text into the composer and closes the sheet. */
@Composable
fun quickReplyItem(reply: JSONObject, insert: (String) -> Unit, open: MutableState<Boolean>) {
    val text = reply.optJSONObject("data")?.optString("body").orEmpty()
    ListItem(
        headlineContent = { Text(reply.optString("name")) },
        supportingContent = { Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable { insert(text); open.value = false },
    )
}
