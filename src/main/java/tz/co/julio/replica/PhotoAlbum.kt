/*
 * Shows a list of JSON-described photos as a grid of up to four square tiles, two per row. When
 * there are more than four photos, the fourth tile carries a "+N" overlay. Tapping any tile sets
 * the remembered open flag, which shows a full-screen dialog listing every photo. Long-pressing a
 * tile calls the optional callback instead. Both the grid and the dialog draw each image through
 * CachedPhoto with the same model.
 */
package tz.co.julio.replica

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Counts the photos beyond the four shown in the grid and never goes below zero: size 7 gives 3
 * and size 2 gives 0.
 */
fun albumExtraCount(size: Int): Int = (size - 4).coerceAtLeast(0)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoAlbum(files: List<JSONObject>, model: InboxModel, onLongPress: (() -> Unit)? = null) {
    // Kept across recompositions. A tile click sets it, and both the dialog's dismiss request and
    // the close button clear it.
    var open by remember { mutableStateOf(false) }
    // take yields fewer than four items for shorter lists, so an empty list draws no rows at all.
    val preview = files.take(4)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Splits the preview into rows of at most two, so three photos become [[a, b], [c]].
        preview.chunked(2).forEachIndexed { rowIndex, row ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEachIndexed { colIndex, f ->
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .combinedClickable(onClickLabel = copyText("View album"), onLongClick = onLongPress, onClick = { open = true }), 
                        contentAlignment = Alignment.TopStart
                    ) {
                        CachedPhoto(f, model, Modifier.fillMaxSize())
                        // Flat position within the preview; row 1, column 1 gives 3, which is the
                        // fourth tile.
                        val index = rowIndex * 2 + colIndex
                        // The overlay appears only on the fourth tile and only when files holds
                        // more than four photos; six files show "+2".
                        if (index == 3 && albumExtraCount(files.size) > 0) Box(
                            Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = .45f)), 
                                contentAlignment = Alignment.Center
                        ) { Text("+${albumExtraCount(files.size)}", color = Color.White, style = MaterialTheme.typography.headlineMedium) }
                    }
                }
                // A lone tile in a row gets a weight-1 spacer so it keeps half the width, matching
                // the tiles above. A single-photo album skips the spacer, so its one tile fills
                // the whole row.
                if (row.size == 1 && files.size > 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    // usePlatformDefaultWidth false lets the dialog span the screen width. decorFitsSystemWindows
    // false lets it draw behind the system bars, which is why the column applies
    // systemBarsPadding.
    if (open) Dialog({ open = false }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { 
                    // The title counts every file, not only the four previewed.
                    Text("${copyText("Album")} · ${files.size}", Modifier.weight(1f).padding(16.dp), style = MaterialTheme.typography.titleLarge)
                    IconButton({ open = false }) { Icon(Icons.Rounded.Close, contentDescription = null) } 
                }
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each item is keyed by its "id" string so Compose can track items as the list
                    // changes, which means ids must be unique within files.
                    items(files, key = { it.optString("id") }) { file -> CachedPhoto(file, model, Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
