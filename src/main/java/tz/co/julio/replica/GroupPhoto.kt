package tz.co.julio.replica

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A group chat's photo in its header; a tap picks a new one, which the media review frames before it goes up. */
@Composable
internal fun GroupPhoto(model: InboxModel, thread: JSONObject) {
    val activity = LocalContext.current as? MainActivity
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { runCatching { model.profilePhoto(it, group = true) }.onFailure(model::failure) } }
    }
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    val label = copyText("Change group photo")
    Box(Modifier.semantics { contentDescription = label }.clickable(model.profileUpload.value == null) { activity?.externalFlow(pick) ?: pick() }) {
        Avatar(thread.optString("avatar_url"), thread.optString("name"), model, 36)
    }
}
