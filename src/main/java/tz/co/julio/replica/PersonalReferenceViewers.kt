package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

// Plain forms of the moments area's viewers that a chat's shared post or moment opens, until that
// area's own (PersonalPostDetail.kt, on the excluded list, and the moment viewer) are built.

/** Moments one after another, a tap moving on; each unseen one is reported as seen once shown. */
@Composable
fun MomentViewer(moments: List<JSONObject>, seen: Set<String>, model: InboxModel, activity: MainActivity, serverOffset: Long, onSeen: (String) -> Unit, close: () -> Unit) {
    var index by remember { mutableIntStateOf(0) }
    val moment = moments.getOrNull(index) ?: return close()
    LaunchedEffect(moment.optString("id")) { if (moment.optString("id") !in seen) onSeen(moment.optString("id")) }
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().clickable { index += 1 }) {
            if (moment.optString("kind") == "photo" && momentIsActive(moment.optString("expires_at"), System.currentTimeMillis(), serverOffset)) {
                CachedPhoto(json("preview_url" to moment.optString("media_url"), "media_version" to moment.optString("media_version"), "mime_type" to moment.optString("mime_type"), "valid_until" to momentCacheDeadline(moment, serverOffset)), model, Modifier.fillMaxSize(), ContentScale.Fit, Alignment.Center)
            }
            moment.optString("caption").takeUnless { it.isBlank() || it == "null" }?.let {
                Text(it, Modifier.align(Alignment.BottomCenter).padding(24.dp), color = Color.White)
            }
            IconButton(close, Modifier.align(Alignment.TopEnd)) { Icon(PhIcons.regular.close, copyText("Close"), tint = Color.White) }
        }
    }
}

/** A personal post: its author, text and photos. */
@Composable
fun PersonalPostDetail(initial: JSONObject, model: InboxModel, activity: MainActivity, changed: (JSONObject) -> Unit = {}, dismiss: () -> Unit) {
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(initial.optJSONObject("user")?.optString("name").orEmpty(), style = MaterialTheme.typography.titleMedium)
                Text(initial.optString("body").takeUnless { it == "null" }.orEmpty(), style = MaterialTheme.typography.bodyLarge)
                initial.optJSONArray("resources")?.objects().orEmpty().filter { it.optString("mime_type").startsWith("image/") }.forEach {
                    CachedPhoto(it, model, Modifier.fillMaxWidth().height(220.dp))
                }
            }
        }
    }
}
