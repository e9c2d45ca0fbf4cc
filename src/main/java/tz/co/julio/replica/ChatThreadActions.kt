/*
 * Draws the message actions for the open chat: the sheet for the selected message, a sticker
 * picker, an undo bar for a deletion, and a reaction burst. Saved message ids are kept per chat in
 * the app's history under "saved:" plus the chat id; they are loaded when the chat changes and
 * written back on each toggle. Other changes go through update on the model's state.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The open chat's message actions: the sheet for the selected message, the undo of a delete for
 * everyone while its window lasts, and another member's reaction bursting over the chat.
 */
@Composable
internal fun ChatThreadActions(model: InboxModel, state: InboxState, selected: MutableState<JSONObject?>, draft: MutableState<String>) {
    // With no open chat nothing is shown.
    val id = state.active ?: return
    val scope = rememberCoroutineScope()
    // Messages saved in this chat, kept on this phone.
    val saved = remember(id) { mutableStateOf(emptySet<Int>()) }
    // The sticker picker, opened from a message's Stickers action.
    val stickers = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        // Reads the stored ids array; with no record the set stays empty.
        saved.value = model.app.history.read("saved:$id")?.optJSONArray("ids")?.let { ids -> List(ids.length(), ids::getInt).toSet() }.orEmpty()
    }
    selected.value?.let { message ->
        val mid = message.optInt("id")
        // Saving toggles: with {4, 9} saved, saving 9 again gives {4}. The set updates at once and
        // is stored in the background, and the sheet's close callback clears the selection.
        MessageActions(
            message, model, mid in saved.value,
            onSave = {
                val next = if (mid in saved.value) saved.value - mid else saved.value + mid
                saved.value = next
                scope.launch { model.app.history.save("saved:$id", json("ids" to next.toList())) }
            },
            onReply = { model.mutable.update { it.copy(reply = message) } },
            onSelect = {},
            onSticker = { stickers.value = true },
            onInsertTranslation = { text -> translatedDraft(draft.value, text)?.let { draft.value = it } },
        ) { selected.value = null }
    }
    if (stickers.value) StickerPicker(state, model) { stickers.value = false }
    // The bar shows while the model holds a deletion; Undo is left to the model.
    state.deletion?.let {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(copyText("Message deleted"), Modifier.weight(1f))
            TextButton(model::undoDelete) { Text(copyText("Undo")) }
        }
    }
    // When ReactionCelebration calls back, reactionBurst is cleared, so the burst is not drawn
    // again.
    state.reactionBurst?.let { emoji ->
        ReactionCelebration(emoji, reactionEffect(state.extras)) { model.mutable.update { it.copy(reactionBurst = null) } }
    }
}
