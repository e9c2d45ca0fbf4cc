/*
 * Shows the long-press menu for one chat message and runs whichever follow-up step the user picks
 * from it. Local flags record which step is open. While any flag is set, the menu is replaced by
 * that step's dialog or sheet. Otherwise the reaction row and the list of allowed actions are
 * passed to MessageActionSurface. Each action handler either sets a flag to open its step or calls
 * back to the caller and then dismisses. Finishing a step usually dismisses the whole menu.
 * Cancelling some steps only clears the flag, which shows the menu again.
 */
package tz.co.julio.replica

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.ZonedDateTime
import org.json.JSONObject

/**
 * Callers pass `saved` as the message's current bookmark state. `dismiss` closes the whole menu,
 * including any open step. `onPlan` being null hides the shared-plan action.
 */
@Composable
fun MessageActions(
    message: JSONObject,
    model: InboxModel,
    saved: Boolean,
    onSave: () -> Unit,
    onReply: () -> Unit,
    onSelect: () -> Unit,
    onSticker: () -> Unit,
    initialForward: Boolean = false,
    onInsertTranslation: (String) -> Unit = {},
    onPlan: (() -> Unit)? = null,
    dismiss: () -> Unit
) {
    var report by remember { mutableStateOf(false) }
    var translation by remember { mutableStateOf(false) }
    var transcript by remember { mutableStateOf(false) }
    var assist by remember { mutableStateOf(false) }
    var remind by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Keyed on the message id, so a half-typed note is dropped when the menu is reused for a
    // different message.
    var caption by remember(message.optInt("id")) { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // Also keyed on the id. When `initialForward` is true, the first composition goes straight to
    // the forward picker and never shows the menu.
    var forwarding by remember(message.optInt("id")) { mutableStateOf(initialForward) }
    var deleting by remember { mutableStateOf(false) }
    var fileAction by remember { mutableStateOf<MessageActionId?>(null) }
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    if (message.optJSONObject("fade") != null) {
    }
    val user = state.user
    val mine = user != null && message.optInt("sender_id") == user.optInt("id")
    // Any open step hides the action surface. Clearing its flag brings the menu back on the next
    // recomposition.
    if (
        translation ||
        editing ||
        forwarding ||
        transcript ||
        report ||
        assist ||
        remind ||
        adding ||
        deleting ||
        fileAction != null
    ) {
        // Only resources that are ready to download are used. A missing `saving_allowed` counts as
        // allowed, because the default passed is true.
        val resources = message.optJSONArray("resources")
            ?.objects()
            ?.filter { it.optBoolean("download_ready") && it.optBoolean("saving_allowed", true) }
            .orEmpty()
        val activeFile = fileAction
        // The open, save and share actions all apply to the first eligible resource only.
        if (activeFile != null && resources.isNotEmpty()) {
            MessageFileAction(
                resources.first(),
                activeFile,
                model
            ) { fileAction = null; dismiss() }
        }
        if (deleting) {
            AlertDialog(
                onDismissRequest = { deleting = false },
                icon = { Icon(PhIcons.Regular.Delete, null) },
                title = { Text("Delete message?") },
                text = {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Every viewer gets the local "Delete for me" confirm button. The extra
                        // "Delete for everyone" button appears only when `mine` is true, meaning
                        // the sender id matches the signed-in user's id.
                        Text(copyText("Remove this message from this phone. Other participants keep their copy."))
                        if (mine) {
                            TextButton(
                                onClick = {
                                    model.delete(message.getInt("id"))
                                    deleting = false
                                    dismiss()
                                },
                                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            ) { Text("Delete for everyone") }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.removeMessageHere(message.getInt("id"))
                            deleting = false
                            dismiss()
                        }
                    ) { Text("Delete for me") }
                },
                dismissButton = {
                    TextButton(onClick = { deleting = false }) { Text("Cancel") }
                }
            )
        }
        // Inserting a translation passes the text out and closes everything. Cancelling only
        // clears the flag, so the user lands back on the menu.
        if (translation) MessageTranslation(message, model, {
            onInsertTranslation(it)
            translation = false
            dismiss()
        }) { translation = false }
        if (editing) MessageEditor(
            message,
            model
        ) { editing = false; dismiss() }
        if (forwarding) MessageForwardPicker(
            message,
            model
        ) { forwarding = false; dismiss() }
        // Closing the transcript sheet returns to the menu rather than dismissing it.
        if (transcript) VoiceTranscriptSheet(model, message) { transcript = false }
        if (assist) SparksAssistSheet(
            model,
            message.optString("body"),
            message.optInt("id"),
            onInsertTranslation
        ) { assist = false; dismiss() }
        // Offers three fixed reminder times, all computed when the sheet is composed.
        if (remind) StableBottomSheet(onDismiss = { remind = false }) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    copyText("Remind me to reply"),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    copyText("Private to you. It disappears automatically if you reply first."),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                val now = ZonedDateTime.now()
                // If the current hour is before 18, the result is today at 18:00. Otherwise it is
                // tomorrow at 18:00. For example, 14:30 gives today 18:00, while 18:05 gives
                // tomorrow 18:00.
                val evening = now
                    .let { if (it.hour < 18) it else it.plusDays(1) }
                    .withHour(18)
                    .withMinute(0)
                    .withSecond(0)
                    .withNano(0)
                    .toInstant()
                // The offsets are exact seconds on the instant. 3,600 is one hour. 86,400 is
                // twenty-four hours, which can differ from the same clock time tomorrow across a
                // daylight-saving change.
                listOf(
                    "In one hour" to now.toInstant().plusSeconds(3_600),
                    "This evening" to evening,
                    "Tomorrow" to now.toInstant().plusSeconds(86_400)
                ).forEach { (title, instant) ->
                    ListItem(
                        headlineContent = { Text(title) },
                        leadingContent = { Icon(PhIcons.Regular.Schedule, null) },
                        modifier = Modifier.clickable {
                            // Without an active conversation no reminder is stored. The sheet
                            // still closes and the menu is dismissed.
                            state.active?.let {
                                model.remindReply(
                                    it,
                                    message.optInt("id"),
                                    instant
                                )
                            }
                            remind = false
                            dismiss()
                        }
                    )
                }
            }
        }
        if (adding) AlertDialog(
            onDismissRequest = { adding = false },
            icon = { Icon(PhIcons.Regular.PhotoLibrary, null) },
            title = { Text("Add to Moments Together") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        copyText("Add a short note for this photo or video. Only people in this conversation can see it.")
                    )
                    OutlinedTextField(
                        value = caption,
                        onValueChange = { caption = it.take(180) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") },
                        supportingText = { Text("${caption.length}/180") },
                        maxLines = 3
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val resource = message.optJSONArray("resources")
                            ?.objects()
                            ?.firstOrNull {
                                // Picks the first image or video resource. If there is none, Save
                                // stores nothing but still closes the dialog.
                                it.optString("mime_type").startsWith("image/") ||
                                    it.optString("mime_type").startsWith("video/")
                            }
                        if (resource != null) {
                            // The moment is saved only when both a matching resource and an active
                            // conversation exist.
                            state.active?.let {
                                model.saveMomentTogether(
                                    it,
                                    message.optInt("id"),
                                    resource.optString("id"),
                                    caption
                                )
                            }
                        }
                        adding = false
                        dismiss()
                    }
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } }
        )
        if (report) ReportDialog(
            model,
            "message",
            message.getInt("id").toString()
        ) { report = false; dismiss() }
    } else {
        // Custom reactions come only from an enabled custom-reactions extra. Its pack defaults to
        // "classic", which adds nothing, and so does any unlisted pack name.
        val customReactions = if (!extraOn(state.extras, "custom-reactions")) emptyList() else
            when (extra(state.extras, "custom-reactions").optString("pack", "classic")) {
                "expressive" -> listOf("wow", "bravo", "fire", "peace")
                "studio" -> listOf("spark", "coffee", "heart-gold", "butterfly")
                else -> emptyList()
            }
        // `distinct` removes repeats and keeps the first order. The "expressive" pack repeats
        // "fire" and "bravo", so it adds only "wow" and "peace", giving nine reactions. "studio"
        // adds all four, giving eleven.
        val reactions = (
            listOf(
                "love",
                "yes",
                "laugh",
                "thanks",
                "celebrate",
                "fire",
                "bravo"
            ) + customReactions
            ).distinct()
        // With no signed-in user, 0 is passed as the viewer id.
        val viewerId = state.user?.optInt("id") ?: 0
        val activeThread = state.thread
        // Shared plans need both a caller-supplied `onPlan` and a thread that explicitly reports
        // `can_send` as true.
        val canSchedulePlan = onPlan != null && activeThread?.optBoolean("can_send") == true
        val preferences = state.connections?.optJSONObject("preferences")
        // Reply reminders stay enabled unless the preference is explicitly false. A missing
        // connections object or key counts as enabled.
        val replyEnabled = preferences?.optBoolean("reply_reminders_enabled", true) != false
        // Starts from the resolver's eligible set and copies it so it can be adjusted here. EDIT
        // is added on top of it, and MEMORY is taken away.
        val allowedActions = MessageActionResolver.eligible(
            message,
            viewerId,
            canSchedulePlan,
            extraOn(state.extras, "voice-transcripts"),
            replyEnabled
        ).toMutableSet().apply {
            // Editing is added only for the viewer's own message with a positive id, no attached
            // together plan, and `canEditMessage` returning true.
            if (
                mine &&
                message.optInt("id") > 0 &&
                message.optJSONObject("together_plan") == null &&
                canEditMessage(message, state)
            ) add(MessageActionId.EDIT)
            // Moments Together is removed whenever the active thread's type is not "direct",
            // including when there is no thread.
            if (activeThread?.optString("type") != "direct") remove(MessageActionId.MEMORY)
        }
        // The order of the `add` calls below is the order the menu shows.
        val actions = buildList {
            // This local helper drops any action whose id is not in `allowedActions`. Its inner
            // `add` call resolves to the list's own `add`, because the argument is a
            // MessageActionItem.
            fun add(
                id: MessageActionId,
                label: String,
                icon: ImageVector,
                danger: Boolean = false,
                perform: () -> Unit
            ) {
                if (id in allowedActions) add(MessageActionItem(id, label, icon, perform, danger))
            }
            add(MessageActionId.REPLY, "Reply", PhIcons.AutoMirrored.Filled.Reply) {
                onReply(); dismiss()
            }
            add(MessageActionId.COPY, "Copy", PhIcons.Regular.ContentCopy) {
                // Marks the clip as sensitive through the platform's IS_SENSITIVE extra, so newer
                // Android versions hide its content in clipboard previews.
                val clip = ClipData.newPlainText("Ciao message", message.optString("body"))
                clip.description.extras = PersistableBundle().apply {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
                context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                // From API 33 the system shows its own copy confirmation, so the app's notice
                // appears only on older versions.
                if (Build.VERSION.SDK_INT < 33) model.notice("Copied")
                dismiss()
            }
            // No dismiss here. The forward picker's own close callback clears the flag and
            // dismisses.
            add(MessageActionId.FORWARD, "Forward", PhIcons.Regular.Forward) { forwarding = true }
            add(
                MessageActionId.BOOKMARK,
                if (saved) "Unsave" else "Bookmark",
                PhIcons.Regular.Bookmark
            ) {
                // `saved` still holds the state from before the toggle. So when it is true the
                // notice reads "Removed from saved", and when it is false it reads "Saved".
                onSave(); model.notice(
                if (saved) "Removed from saved" else "Saved"
            ); dismiss()
            }
            add(MessageActionId.ASSIST, "Ciao Assist", PhIcons.Regular.Sparkle) { assist = true }
            add(MessageActionId.STICKERS, "Stickers", PhIcons.Regular.EmojiEmotions) {
                onSticker(); dismiss()
            }
            add(MessageActionId.PLAN, "Make a shared plan", PhIcons.Regular.Checklist) {
                onPlan?.invoke(); dismiss()
            }
            add(MessageActionId.REMINDER, "Remind me to reply", PhIcons.Regular.Schedule) { remind = true }
            add(
                MessageActionId.MEMORY,
                "Add to Moments Together",
                PhIcons.Regular.PhotoLibrary
            ) { adding = true }
            add(MessageActionId.TRANSLATE, "Translate", PhIcons.Regular.Translate) { translation = true }
            add(MessageActionId.TRANSCRIPT, "Transcribe voice", PhIcons.Regular.RecordVoiceOver) { transcript = true }
            add(MessageActionId.EDIT, "Edit message", PhIcons.Regular.Edit) { editing = true }
            add(MessageActionId.SELECT, "Select messages", PhIcons.Regular.Checklist) { onSelect(); dismiss() }
            // Open, Save and Share only record which file action was chosen. The step branch above
            // then runs it on the first eligible resource.
            add(MessageActionId.OPEN, "Open with", PhIcons.Regular.OpenInNew) {
                fileAction = MessageActionId.OPEN
            }
            add(MessageActionId.DOWNLOAD, "Save", PhIcons.Regular.Download) {
                fileAction = MessageActionId.DOWNLOAD
            }
            add(MessageActionId.SHARE, "Share", PhIcons.Regular.Share) {
                fileAction = MessageActionId.SHARE
            }
            add(MessageActionId.REPORT, "Report message", PhIcons.Regular.Flag) { report = true }
            add(
                MessageActionId.DELETE,
                "Delete",
                PhIcons.Regular.Delete,
                danger = true
            ) { deleting = true }
        }
        // Reaction picking and rendering of the action list happen in MessageActionSurface, which
        // gets the same `dismiss` callback.
        MessageActionSurface(model, message, actions, reactions, dismiss)
    }
}
