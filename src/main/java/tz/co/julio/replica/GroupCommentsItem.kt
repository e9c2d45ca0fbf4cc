/*
 * Renders one tappable sticker cell in a lazy list. Tapping it passes the sticker string to a
 * GroupCommentsClick, built from the composer and comment-list states shared with the surrounding
 * screen. A single click can therefore change the draft, the reply target, the sticker panel and
 * the loaded comments together.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GroupCommentsItem(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val model: InboxModel,
    private val path: String,
    private val body: MutableState<String>,
    private val reply: MutableState<JSONObject?>,
    private val parentId: Int?,
    private val stickers: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val before: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
    private val request: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, it: Int) {
        // Each entry of items must be a String, the sticker key; any other type throws
        // ClassCastException here.
        val item = items[it] as String
        // The handler is remembered so recomposition reuses it; a change to the item or any listed
        // state rebuilds it.
        val click = remember(scope, model, path, body, reply, parentId, stickers, loading, comments, total, before, item) { GroupCommentsClick(item, scope, busy, model, path, parentId, request, body, reply, stickers, loading, comments, total, before, error) }
        Box(Modifier.clickable(onClick = click), contentAlignment = Alignment.TopStart) { StickerArtwork(item, 60) }
    }
}
