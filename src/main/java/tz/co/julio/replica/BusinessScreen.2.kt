/*
 * Shows a list of media JSON objects as a swipeable gallery with a page counter, and lets the user
 * open one item in a sheet where videos play and images show larger. Each object supplies "id",
 * "url", "thumbnail_url", "mime" and "sha256". The only local state is the opened object, which
 * the tap sets and the sheet's dismiss or Close button clears.
 */
package tz.co.julio.replica

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Horizontal pager of product media; tapping an item opens it in a bottom sheet.
@Composable fun BusinessProductGallery(model: InboxModel, media: List<JSONObject>) {
	// An empty list renders nothing at all, not even an empty pager.
	if (media.isEmpty()) return
	val pager = rememberPagerState(pageCount = { media.size }); val ids = media.map { it.optString("id") }
	// Keyed on the id list, so when the gallery gets different media any open sheet is dropped
	// instead of showing a stale item.
	var expanded by remember(ids) { mutableStateOf<JSONObject?>(null) }
	Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
		// Pages are keyed by "id", so each media id should be distinct.
		HorizontalPager(pager, Modifier.fillMaxWidth().height(250.dp), key = { idx -> media[idx].optString("id") }) { page ->
			val file = media[page]
			Box(Modifier.fillMaxSize().clickable { expanded = file }, contentAlignment = Alignment.Center) {
				// Android's optString yields the text "null" for a JSON null, so that and a blank
				// value both fall back to the full "url".
				val thumbnail = file.optString("thumbnail_url").takeUnless { it.isBlank() || it == "null" }
				BusinessImage(model, thumbnail ?: file.optString("url"), Modifier.fillMaxSize(), ContentScale.Fit)
				// Video items get a semi-opaque play badge centred over the thumbnail.
				if (file.optString("mime").startsWith("video/")) Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface.copy(alpha = .88f)) { Icon(Icons.Rounded.PlayArrow, null) }
			}
		}
		// currentPage is zero-based, so the first of three items shows "1 / 3". A single item
		// shows no counter.
		if (media.size > 1) Text("${pager.currentPage + 1} / ${media.size}", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.labelSmall)
	}
	expanded?.let { file ->
		StableBottomSheet(onDismissRequest = { expanded = null }) {
			// The hash is forwarded only when it is exactly 64 lowercase hex characters. Any other
			// value, uppercase included, is passed as null.
			if (file.optString("mime").startsWith("video/")) BusinessPlayback(model, file.optString("url"), file.optString("sha256").takeIf { Regex("[a-f0-9]{64}").matches(it) }, file.optString("mime"))
			else BusinessImage(model, file.optString("url"), Modifier.fillMaxWidth().height(430.dp), ContentScale.Fit)
			// Clears the same state as swiping the sheet away.
			TextButton(onClick = { expanded = null }, Modifier.align(Alignment.End).padding(16.dp)) { Text("Close") }
		}
	}
}
