package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
private fun BusinessProductGallery(
    product: JSONObject,
    ownerKind: String,
    ownerLabel: String,
    catalogItemId: String = "",
) {
    val media = remember(product) {
        productDisplayMedia(product).filter { item ->
            dmMediaKind(item) == "image" || item.optString("mime_type").startsWith("video/")
        }
    }
    // With no usable media, fall back to the product's image_url with a placeholder.
    if (media.isEmpty()) {
        BusinessProductImage(
            src = product.optString("image_url"),
            caption = "Product image",
            ownerKind = ownerKind,
            ownerLabel = ownerLabel,
            catalogItemId = catalogItemId,
            content = {
                Box(Modifier.fillMaxWidth().height(180.dp).background(Cream2), Alignment.Center) {
                    Text("No image", color = Inkmute, fontWeight = FontWeight.Bold)
                }
            },
        )
        return
    }
    // The media item currently shown full screen, or null when the viewer is closed.
    var expanded by remember { mutableStateOf<JSONObject?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys must be unique within the row, so id and src are joined so that items without
            // an id are still told apart by src.
            items(media, key = { it.optString("id") + "|" + it.optString("src") }) { file ->
                Box(Modifier.size(if (media.size == 1) 320.dp else 220.dp, 180.dp).clip(RoundedCornerShape(14.dp))
                    .background(Cream2).clickable { expanded = file }) {
                    if (file.optString("mime_type").startsWith("video/")) {
                        Box(Modifier.fillMaxSize().background(Color(0xFF111B21)), Alignment.Center) {
                            Icon(Icons.Default.PlayArrow, "Play video", tint = Color.White, modifier = Modifier.size(48.dp))
                        }
                    } else {
                        // A long press opens the full-screen viewer in place of the image's own
                        // long-press action.
                        BusinessProductImage(
                            src = file.optString("src"),
                            caption = "Product media",
                            ownerKind = ownerKind,
                            ownerLabel = ownerLabel,
                            catalogItemId = catalogItemId,
                            modifier = Modifier.fillMaxSize(),
                            onLongPressOverride = { expanded = file },
                        )
                    }
                }
            }
        }
    }
    MediaViewDialog(expanded, { expanded = it })
}

// Loads a business endpoint and mirrors it into offline history; on server or network
// failure the last saved copy is returned, flagged as cached.
private suspend fun businessCached(model: InboxModel, path: String): Pair<JSONObject, Boolean> {
    val owner = model.app.session.userId
    val credential = model.app.session.token
    try {
        // A response that is not a JSON object fails the cast and takes the cached-copy path like
        // a network error.
        val data = model.api.call(path, token = credential) as JSONObject
        model.app.history.save("business-cache:$path", data, owner)
        return data to false
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled coroutine is not treated as a network failure and
        // answered from the cache.
        throw e
    } catch (e: Exception) {
        // Client errors below 500 overwrite the saved copy with an empty object, so a later server
        // outage cannot serve data the server has since refused.
        if (e is ApiFailure && e.status < 500) {
            model.app.history.save("business-cache:$path", JSONObject(), owner)
            throw e
        }
        val cached = model.app.history.read("business-cache:$path", owner)
        // An empty saved copy, including the one written for client errors, counts as no copy, and
        // the original error surfaces.
        if (cached != null && cached.length() > 0) return cached to true
        throw e
    }
}

@Composable
fun ConsumerBusinessScreen(model: InboxModel, activity: MainActivity) {
    val destination = model.businessDestination ?: return
    // Clearing the destination makes this screen render nothing on the next pass.
    BackHandler { model.businessDestination = null }
    // Each destination gets a fresh route body and state.
    key(destination) {
        BusinessContent(model, activity, destination)
    }
}
