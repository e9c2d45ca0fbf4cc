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
	// Returns before any pager state is created, so a pager with zero pages is never built.
	if (media.isEmpty()) return
	val pager = rememberPagerState(pageCount = { media.size }); val ids = media.map { it.optString("id") }
	// Keyed on the id list, so an open sheet is dropped when the set or order of media ids
	// changes.
	var expanded by remember(ids) { mutableStateOf<JSONObject?>(null) }
	Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
		// Pages are keyed by id so they keep their state when items shift; ids are expected to be
		// distinct.
		HorizontalPager(pager, Modifier.fillMaxWidth().height(250.dp), key = { idx -> media[idx].optString("id") }) { page ->
			val file = media[page]
			Box(Modifier.fillMaxSize().clickable { expanded = file }, contentAlignment = Alignment.Center) {
				// org.json's optString yields the text "null" for a JSON null, so that value and
				// blanks fall back to the full url.
				val thumbnail = file.optString("thumbnail_url").takeUnless { it.isBlank() || it == "null" }
				BusinessImage(model, thumbnail ?: file.optString("url"), Modifier.fillMaxSize(), ContentScale.Fit)
				if (file.optString("mime").startsWith("video/")) Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface.copy(alpha = .88f)) { Icon(Icons.Rounded.PlayArrow, null) }
			}
		}
		MediaPagerDots(media.size, pager.currentPage)
	}
	expanded?.let { file ->
		StableBottomSheet(onDismissRequest = { expanded = null }) {
			// A hash is passed only when it is exactly 64 lowercase hex characters; uppercase or
			// any other form becomes null.
			if (file.optString("mime").startsWith("video/")) BusinessPlayback(model, file.optString("url"), file.optString("sha256").takeIf { Regex("[a-f0-9]{64}").matches(it) }, file.optString("mime"))
			else BusinessImage(model, file.optString("url"), Modifier.fillMaxWidth().height(430.dp), ContentScale.Fit)
			TextButton(onClick = { expanded = null }, Modifier.align(Alignment.End).padding(16.dp)) { Text("Close") }
		}
	}
}
@Composable private fun BusinessAttachment(model: InboxModel, file: JSONObject, isMe: Boolean) {
	val mime = file.optString("mime")
	Box(contentAlignment = Alignment.BottomStart) {
		// Checked in order: image, video, then PDF or text. Any other mime falls to a plain
		// filename chip.
		when { mime.startsWith("image/") -> BusinessImage(model, file.optString("url"), Modifier.fillMaxWidth(.72f).heightIn(160.dp, 300.dp).clip(RoundedCornerShape(18.dp)), ContentScale.Crop); mime.startsWith("video/") -> BusinessPlayback(model, file.optString("url"), file.optString("sha256").takeIf { Regex("[a-f0-9]{64}").matches(it) }, mime, Modifier.fillMaxWidth(.76f).height(260.dp)); mime == "application/pdf" || mime.startsWith("text/") -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
			if (mime.startsWith("text/")) BusinessTextPreview(model, file.optString("url"), Modifier.fillMaxWidth(.76f))
			TextButton(onClick = { model.shareMedia(file.optString("url"), file.optString("filename"), mime) }, shape = RoundedCornerShape(20.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) { Icon(Icons.Rounded.Description, null); Spacer(Modifier.width(6.dp)); Text(file.optString("filename")) }
		}; else -> Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.UploadFile, null); Spacer(Modifier.width(8.dp)); Text(file.optString("filename").ifBlank { "Attachment" }) } } }
	}
}
@Composable private fun BusinessImage(model: InboxModel, url: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit) {
	val context = LocalContext.current; val appContainer = remember(context) { MessengerApp.fromContext(context).container }
	val storage = remember(model, appContainer) { MobileStorageManager(context, appContainer.cacheStore, model.accountSession) }
	// Keyed on url, so a new url clears the old bitmap instead of showing the previous image while
	// loading.
	var bitmap by remember(url) { mutableStateOf<android.graphics.Bitmap?>(null) }
	// A failed fetch leaves bitmap null, so the loader stays up. A url change cancels this effect
	// and starts a new fetch.
	LaunchedEffect(url) { model.fetchBytes(url).onSuccess { bitmap = ImageDecoder.decode(storage, it) } }
	val bitmapValue = bitmap
	if (bitmapValue != null) Image(bitmap = bitmapValue.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = contentScale)
	else SmallLoader(with(LocalDensity.current) { 18.dp.toPx().toInt() }, MaterialTheme.colorScheme.primary, Modifier.then(modifier))
}
