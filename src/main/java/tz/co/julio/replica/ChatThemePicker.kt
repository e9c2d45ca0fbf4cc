/*
 * Shows the chat theme catalog as a horizontal row of image previews, and a dialog that asks
 * whether a picked theme or photo applies to this chat or to all chats. Both composables are
 * stateless: the selection, the all-chats flag, the saving flag and the error come from the
 * caller, and every choice goes back through a callback.
 */
package tz.co.julio.replica

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** The theme catalog as a row of previews, light themes first; the one in use is outlined. */
@Composable
fun LazyThemePicker(selected: String, model: InboxModel, choose: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // orderedChatThemes sets the order; every id in it needs a name in originalChatThemes,
        // since getValue below throws otherwise.
        items(orderedChatThemes) { id ->
            Column(Modifier.width(72.dp).clickable { choose(id) }, horizontalAlignment = Alignment.CenterHorizontally) {
                val shape = RoundedCornerShape(14.dp)
                // Previews load asynchronously and are cropped into a 64 dp tile; the selected one
                // gets a 3 dp primary outline and the rest a 1 dp outline.
                AsyncImage(
                    ImageRequest.Builder(model.app).data(localChatTheme(id)).build(), null,
                    Modifier.size(64.dp).clip(shape).border(if (id == selected) 3.dp else 1.dp, if (id == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, shape),
                    contentScale = ContentScale.Crop,
                )
                Text(originalChatThemes.getValue(id), style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

/** Asks where a picked theme or photo applies: this chat only, or all chats on this phone. */
@Composable
fun ChatThemeScopeDialog(
    choice: ChatThemeChoice,
    canChooseConversation: Boolean,
    applyAllChats: Boolean,
    onApplyAllChatsChanged: (Boolean) -> Unit,
    saving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
) {
    // The title is the photo case first, then the theme's catalog name, then a generic title for
    // an id missing from the catalog. While saving, every control is disabled, so the choice
    // cannot change mid-save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (choice.photo != null) copyText("Photo wallpaper") else originalChatThemes[choice.theme] ?: copyText("Chat theme")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Without a chat to choose, the choice can only apply to all chats.
                if (canChooseConversation) listOf(false to "This chat only", true to "All chats").forEach { (all, label) ->
                    Row(Modifier.fillMaxWidth().selectable(applyAllChats == all, !saving) { onApplyAllChatsChanged(all) }, verticalAlignment = Alignment.CenterVertically) {
                        // onClick is null because the whole row is selectable, so a tap anywhere
                        // on it sets the choice.
                        RadioButton(applyAllChats == all, null, enabled = !saving)
                        Text(copyText(label))
                    }
                } else Text(copyText("Applies to all chats on this phone."))
                // An error from the last apply shows under the choices.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { Button(onApply, enabled = !saving) { Text(copyText("Apply")) } },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text(copyText("Cancel")) } },
    )
}
