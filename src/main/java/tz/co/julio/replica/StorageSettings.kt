/*
 * Builds the storage settings screen, which shows media usage against a chosen limit,
 * auto-download toggles, a paged list of kept downloads, per-folder clear actions and motion
 * preferences. Screen data lives in remembered MutableState holders, and the holders for sizes,
 * usage, policy and downloads are keyed on the signed-in user id. refreshStorage refills those
 * four holders from the media manager when the user id changes and after each successful policy
 * save. Policy edits are shown at once and rolled back if saving fails. Pin, remove and clear
 * actions are passed to InboxModel functions together with the same holders.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reloads usage, policy and kept downloads, then recomputes the per-folder sizes.
internal suspend fun refreshStorage(model: InboxModel, mediaUsage: MutableState<Map<String, Long>>, policy: MutableState<MediaStoragePolicy>, downloads: MutableState<List<RetainedMediaRecord>>, sizes: MutableState<Map<String, Long>>) {
    // Usage, policy and entries are read one after another in the caller's context. Only the
    // avatar folder scan below is explicitly moved to Dispatchers.IO.
    mediaUsage.value = model.app.mediaManager.usage(); policy.value = model.app.mediaManager.policy(); downloads.value = model.app.mediaManager.entries()
    // These two sizes come from the kept-download records, matched by folder name, not from the
    // disk. Records in any other folder count toward neither sum. For example, private-media
    // entries of 1 MB and 3 MB give 4 MB.
    val downloadedBytes = downloads.value.filter { it.folder == "private-media" }.sumOf { it.size }
    val voiceBytes = downloads.value.filter { it.folder == "private-audio" }.sumOf { it.size }
    // The avatar size is measured from the files on disk under filesDir/avatar-cache.
    val avatarBytes = withContext(Dispatchers.IO) { ownedCacheBytes(File(model.app.filesDir, "avatar-cache")) }
    // These keys must match the labels in StorageSettings' folders map. The clear rows look sizes
    // up by label and treat a missing key as 0, which disables their Clear button.
    sizes.value = mapOf("Downloaded media" to downloadedBytes, "Voice messages" to voiceBytes, "Cached avatars" to avatarBytes)
}

/**
 * Adds up the lengths of regular files directly inside root without descending into subfolders.
 * When listFiles returns null, for example for a missing folder, the result is 0.
 */
internal fun ownedCacheBytes(root: File): Long = root.listFiles()
    ?.filter(File::isFile)
    ?.sumOf(File::length)
    ?: 0L

/**
 * owner and credential are read on each composition, and lambdas keep the values from the
 * composition that created them. choose and the clear dialog use those captured values to tell
 * whether the session has since changed.
 */
@Composable
internal fun StorageSettings(model: InboxModel) {
    val owner = model.app.session.userId
    val credential = model.app.session.token
    val sizes = remember(owner) { mutableStateOf(emptyMap<String, Long>()) }
    val mediaUsage = remember(owner) { mutableStateOf(emptyMap<String, Long>()) }
    val policy = remember(owner) { mutableStateOf(MediaStoragePolicy()) }
    val downloads = remember(owner) { mutableStateOf(emptyList<RetainedMediaRecord>()) }
    // Unlike the holders above, these are not keyed on owner, so paging, dialogs, busy and error
    // survive a change of user.
    val manage = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val removeDownload = remember { mutableStateOf<RetainedMediaRecord?>(null) }
    val clear = remember { mutableStateOf<String?>(null) }; val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
    // Only the keys are used below, as display labels and size lookups. The folder-name values are
    // not read in this function.
    val folders = mapOf("Downloaded media" to "private-media", "Voice messages" to "private-audio", "Cached avatars" to "avatar-cache")
    suspend fun refresh() = refreshStorage(model, mediaUsage, policy, downloads, sizes)
    // Reruns refresh whenever the user id changes. The effect is cancelled when the screen leaves
    // composition.
    LaunchedEffect(owner) { refresh() }
    // Applies the new policy to the screen first, then saves it in the background. The rollback on
    // failure happens only if the policy still equals next, so a newer choice made meanwhile is
    // not overwritten. For example, if A→B is in flight, the user picks C and B's save fails, then
    // C stays.
    fun choose(next: MediaStoragePolicy) {
        val previous = policy.value
        policy.value = next
        scope.launch {
            var saved = false
            // Cancellation is rethrown without rolling back or showing an error. Any other failure
            // sets error to the user message.
            try {
                // Throws IllegalStateException if the user or token changed since composition.
                // That lands in the catch, which rolls the policy back.
                check(model.app.session.userId == owner && model.app.session.token == credential)
                // saved is set before refresh. If only the refresh fails, the saved policy stays
                // on screen while the error is still reported.
                model.app.mediaManager.policy(next); saved = true; refresh()
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { if (!saved && policy.value == next) policy.value = previous; error.value = userMessage(exception) }
        }
    }
    Text(copyText("Storage & Data"), style = MaterialTheme.typography.titleMedium)
    RetainedUploads(model)
    Text("Viewed photos, played videos and voice notes keep encrypted local copies. Reopening reuses them while still checking access online. View-once media is never retained; expired Moments cannot be replayed.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    val mediaBytes = mediaUsage.value.values.sum()
    // Bytes are divided by 1,048,576. For example, 157,286,400 bytes shows as 150.0 MB.
    Text(String.format("%.1f MB / %d MB", mediaBytes / 1_048_576.0, policy.value.limitMb), style = MaterialTheme.typography.titleSmall)
    // The ratio is clamped, so usage above the limit shows a full bar instead of overflowing.
    LinearProgressIndicator({ (mediaBytes.toFloat() / policy.value.bytes).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
    mediaUsage.value.forEach { (label, bytes) -> Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) { Text(copyText(label), style = MaterialTheme.typography.bodySmall); Text(String.format("%.1f MB", bytes / 1_048_576.0), style = MaterialTheme.typography.labelMedium) } }
    // Each toggle copies the current policy with one field changed and routes it through choose,
    // which gives it the same save and rollback path.
    ToggleRow("Download photos on Wi-Fi", policy.value.wifiImages) { choose(policy.value.copy(wifiImages = it)) }
    ToggleRow("Download photos on mobile data", policy.value.mobileImages) { choose(policy.value.copy(mobileImages = it)) }
    ToggleRow("Data Saver", policy.value.dataSaver) { choose(policy.value.copy(dataSaver = it)) }
    Text(copyText("Videos and voice notes download only when you play them. Data Saver keeps photo downloads manual."), style = MaterialTheme.typography.bodySmall)
    // Values under 1024 are labelled in MB. Larger ones are divided by 1024, so 2048 shows as "2
    // GB".
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf(256, 512, 1024, 2048).forEach { value -> FilterChip(policy.value.limitMb == value, { choose(policy.value.copy(limitMb = value)) }, label = { Text(if (value < 1024) "$value MB" else "${value / 1024} GB") }) } }
    // Page is reset to 0 each time the list is shown or hidden.
    OutlinedButton({ manage.value = !manage.value; page.intValue = 0 }) { Text(copyText("Manage downloads")) }
    if (manage.value) {
        Text(copyText("Kept downloads are not removed automatically. Removing a local copy does not delete the message or the server file."), style = MaterialTheme.typography.bodySmall)
        // Shows 20 records per page, so page 2 shows items 40–59. The type label comes from the
        // MIME prefix. The pin action runs in the screen's coroutine scope.
        downloads.value.drop(page.intValue * 20).take(20).forEach { item -> ListItem(headlineContent = { Text(copyText(when { item.mime.startsWith("image/") -> "Photo"; item.mime.startsWith("video/") -> "Video"; item.mime.startsWith("audio/") -> "Voice note"; else -> "File" })) }, supportingContent = { Text(String.format("%.1f MB", item.size / 1_048_576.0)) }, trailingContent = { Row { IconButton({ scope.launch { model.pinRetainedMedia(item, mediaUsage, policy, downloads, sizes, error) } }) { Icon(PhIcons.Default.PushPin, copyText(if (item.pinned) "Kept offline" else "Keep offline"), tint = if (item.pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) }; IconButton({ removeDownload.value = item }) { Icon(PhIcons.Default.Trash, "Remove") } } }) }
        if (downloads.value.isEmpty()) Text(copyText("No managed downloads yet."), style = MaterialTheme.typography.bodySmall)
        // Next stays enabled while another page exists. With 45 records, page 1 checks 40 < 45
        // (enabled) and page 2 checks 60 < 45 (disabled).
        Row { TextButton({ page.intValue -= 1 }, enabled = page.intValue > 0) { Text(copyText("Previous")) }; TextButton({ page.intValue += 1 }, enabled = (page.intValue + 1) * 20 < downloads.value.size) { Text(copyText("Next")) } }
    }
    Text(copyText("Clear downloads to free space. Chats, pending messages, SMS and your gallery stay."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    // Clear is disabled while another clear is running and when the folder's size is zero or
    // unknown.
    folders.forEach { (label, _) -> ListItem(headlineContent = { Text(copyText(label)) }, supportingContent = { Text(String.format("%.1f MB", (sizes.value[label] ?: 0L) / 1_048_576.0)) }, trailingContent = { TextButton({ clear.value = label }, enabled = !busy.value && (sizes.value[label] ?: 0L) > 0L) { Text(copyText("Clear")) } }) }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Confirming hands the removeDownload holder to removeRetainedMedia along with the four data
    // holders and error. Dismissing only clears the holder.
    removeDownload.value?.let { item -> AlertDialog(onDismissRequest = { removeDownload.value = null }, confirmButton = { TextButton(onClick = { scope.launch { model.removeRetainedMedia(item, mediaUsage, policy, downloads, sizes, removeDownload, error) } }) { Text(copyText("Remove")) } }, dismissButton = { TextButton(onClick = { removeDownload.value = null }) { Text(copyText("Cancel")) } }, title = { Text(copyText("Remove local copy?")) }, text = { Text(copyText("The message and the server file stay.")) }) }
    HorizontalDivider()
    // Reads current values straight from DeviceComfort and writes changes through it using the app
    // instance.
    ToggleRow("Reduce motion", DeviceComfort.reducedMotion) { DeviceComfort.choose(model.app, it) }
    Text(copyText("Keep stickers, reactions and avatars still. Messages and calls are unchanged."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    ToggleRow("Animate inbox opening", DeviceComfort.inboxEntrance) { DeviceComfort.entrance(model.app, it) }
    Text(copyText("A brief welcome, only on this phone. Reduced motion turns it off."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    if (DeviceComfort.inboxEntrance) {
        // This field is remembered only while the entrance block is composed, so it re-reads
        // inboxName each time the toggle is turned back on.
        val name = remember { mutableStateOf(DeviceComfort.inboxName) }
        // Input is cut to 32 characters before it is shown and before it is saved on every change.
        OutlinedTextField(name.value, { name.value = it.take(32); DeviceComfort.name(model.app, name.value) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(copyText("Name on arrival")) }, supportingText = { Text(copyText("Up to 32 characters")) })
    }
    // busy is set before launching, which disables both buttons and blocks dismissal until
    // clearStorageAndRefresh, which receives the clear and busy holders, finishes. Its owner and
    // credential arguments are the values captured at composition. The message differs for cached
    // avatars, which apply to the whole phone rather than one account.
    clear.value?.let { label ->
        AlertDialog(onDismissRequest = { if (!busy.value) clear.value = null }, confirmButton = { TextButton(onClick = { busy.value = true; scope.launch { model.clearStorageAndRefresh(owner, credential.orEmpty(), label, mediaUsage, policy, downloads, sizes, error, clear, busy) } }, enabled = !busy.value) { Text(copyText("Remove")) } }, dismissButton = { TextButton({ clear.value = null }, enabled = !busy.value) { Text(copyText("Keep")) } }, icon = { Icon(PhIcons.Default.Trash, null) }, title = { Text(copyText(label)) }, text = { Text(copyText(if (label == "Cached avatars") "Remove cached avatars for this phone? Profile pictures download again when needed. Chats and posts stay." else "Remove saved copies for this account? Chats and posts stay; these files download again if still available. Other accounts' media is not removed.")) })
    }
}
