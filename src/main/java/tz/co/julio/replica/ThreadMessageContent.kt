/*
 * Builds the inner content of one thread message as a single Compose column, reading the message
 * JSON and the caller's flags to choose what appears. Children are added top to bottom in a fixed
 * order: forwarded badge, quiet-hello label, personal reference, sender name, reply preview, photo
 * media, then the open-once prompt or the text body, the assist button, rich link, together plan,
 * retry button, sticker and non-photo attachments. The caller owns the MutableState holders: this
 * code writes only selected and assistMessage from click handlers, and it reads stickerArrivals
 * and forwardGesture. The expired and hiddenTemporary flags suppress most body content.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Composes one message's content; every visual decision comes from the message JSON plus the
 * boolean flags, and the function returns nothing to the caller.
 */
@Composable
internal fun ThreadMessageContent(
    sculptOnly: Boolean,
    photoMessage: Boolean,
    message: JSONObject,
    model: InboxModel,
    groupChat: Boolean,
    mine: Boolean,
    expired: Boolean,
    hiddenTemporary: Boolean,
    media: List<JSONObject>,
    selected: MutableState<JSONObject?>,
    inboxState: InboxState,
    assistMessage: MutableState<JSONObject?>,
    stickerEffect: String,
    stickerMotion: JSONObject,
    stickerArrivals: MutableState<Set<Int>>,
    forwardGesture: MutableState<Boolean>
) {
    // sculptOnly takes precedence over photoMessage, so a message with both flags gets zero
    // padding; otherwise photo messages get 6dp and all others 12dp.
    Column(
        Modifier.padding(if (sculptOnly) 0.dp else if (photoMessage) 6.dp else 12.dp),
        verticalArrangement = spacedBy(6.dp)
    ) {
        if (message.optBoolean("is_forwarded")) {
            ForwardedBadge()
        }
        // Only the exact string "quiet-hello" shows the label; a missing key gives an empty string
        // and no label.
        if (message.optString("connection_kind") == "quiet-hello") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = spacedBy(5.dp)
            ) {
                Icon(
                    imageVector = PhIcons.Regular.FavoriteBorder,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(15.dp)
                )
                Text(
                    text = copyText("Quiet Hello"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        PersonalReference(message, model)
        // The sender name appears only on other people's messages in group chats, since the
        // viewer's own messages need no attribution.
        if (groupChat && !mine) {
            Text(
                text = message.optString("sender_name"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(
                    horizontal = if (photoMessage) 6.dp else 0.dp
                )
            )
        }
        // A null fade means the message has no temporary rule.
        val fade = message.optJSONObject("fade")
        // Temporary messages show a placeholder instead of their body.
        val messageBody = if (expired) {
            copyText("Temporary message expired")
        } else if (!hiddenTemporary) {
            // Shared-moment messages get an empty body, which fails the isNotBlank check below, so
            // no text block is drawn for them.
            if (isSharedMomentMessage(message)) {
                ""
            } else {
                stickerMessageBody(
                    message.optString("sticker_id"),
                    message.optString("body").takeIf { it != "null" }.orEmpty()
                )
            }
        } else {
            copyText("Connect to view this temporary message")
        }
        val reply = message.optJSONObject("reply")
        if (reply != null) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                val author = "@${reply.optString("author")}"
                // As with the body, the literal "null" preview becomes an empty string, so the
                // reply card still shows the author line with a blank preview.
                val preview = reply.optString("preview", "").let { if (it == "null") null else it } ?: ""
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalArrangement = spacedBy(2.dp)
                ) {
                    Text(
                        text = author,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = preview,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // Photo media is skipped for open-once messages. Images are picked by the "image/" MIME
        // prefix: two or more go into an album, exactly one becomes a single attachment, and zero
        // draws nothing. Non-image items follow as plain attachments.
        if (photoMessage && message.optJSONObject("fade")?.optString("rule") != "once") {
            val images = media.filter { it.optString("mime_type").startsWith("image/") }
            if (images.size > 1) {
                PhotoAlbum(
                    images,
                    model,
                    remember(selected, message) { { selected.value = message } }
                )
            } else {
                for (image in images) {
                    Attachment(
                        image,
                        model,
                        true,
                        remember(selected, message) { { selected.value = message } }
                    )
                }
            }
            for (item in media.filterNot { it.optString("mime_type").startsWith("image/") }) {
                Attachment(item, model)
            }
        }
        if (fade?.optString("rule") == "once" && !expired && !hiddenTemporary) {
            // The open state is keyed by message id, so it resets to closed whenever the
            // composable shows a different message.
            var opening by remember(message.optInt("id")) { mutableStateOf(false) }
            // The sender cannot open their own open-once message; the click is disabled when mine
            // is true.
            Row(
                modifier = Modifier.clickable(enabled = !mine) { opening = true }.padding(8.dp),
                horizontalArrangement = spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = PhIcons.Regular.MotionPhotosOn,
                    contentDescription = copyText("Open once"),
                    modifier = Modifier.size(24.dp)
                )
                Column {
                    Text(
                        text = copyText("Open once"),
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = copyText(
                            if (mine) "Only the recipient can open this" else "Tap to open"
                        ), style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The viewer stays composed while opening is true, and its dismiss callback closes it.
            if (opening) OpenOnceViewer(message, model) { opening = false }
        } else if (messageBody.isNotBlank() && message.optJSONObject("together_plan") == null) {
            Box(
                modifier = Modifier.padding(
                    horizontal = if (photoMessage) 6.dp else 0.dp,
                    vertical = if (photoMessage) 4.dp else 0.dp
                )
            ) {
                // The reading size preference scales both font size and line height.
                ExpandableMessageText(
                    messageBody,
                    extra(
                        inboxState.extras,
                        "chat-reading"
                    ).optString("size").let {
                        when (it) {
                            "large" -> 18.sp
                            "larger" -> 20.sp
                            else -> 16.sp
                        }
                    },
                    extra(
                        inboxState.extras,
                        "chat-reading"
                    ).optString("size").let {
                        when (it) {
                            "large" -> 26.sp
                            "larger" -> 29.sp
                            else -> 23.sp
                        }
                    }
                )
            }
        }
        // The Solve button needs all of these: own message, not temporary or faded, the
        // "sparks-assist" extra on, a positive id, LocalMath.suggestion accepting the body, and
        // this message being the last one in inboxState.messages. The last check means at most one
        // message in the thread shows it.
        if (mine && !expired && !hiddenTemporary && message.optJSONObject("fade") == null && extraOn(
                inboxState.extras,
                "sparks-assist"
            ) && message.optInt("id") > 0 && LocalMath.suggestion(messageBody) && inboxState.messages.lastOrNull()
                ?.optInt("id") == message.optInt("id")
        ) {
            TextButton(
                onClick = remember(assistMessage, message) { { assistMessage.value = message } },
                contentPadding = PaddingValues(4.dp, 0.dp)
            ) {
                Text(copyText("Solve"))
            }
        }
        // Rich links are hidden for expired, hidden and open-once messages, the same cases where
        // the body is withheld.
        if (!expired && !hiddenTemporary && message.optJSONObject("fade")
                ?.optString("rule") != "once"
        ) {
            RichLink(message, model)
        }
        if (!expired && !hiddenTemporary && message.optJSONObject("together_plan") != null) {
            TogetherPlanCard(message, model)
        }
        // The retry button appears only for the "failed" queue state, whatever the other flags
        // say.
        if (message.optString("queue_state") == "failed") {
            TextButton(
                onClick = remember(model, message) { { model.retryMessage(message) } }
            ) {
                Text(copyText("Retry"))
            }
        }
        // A sticker is drawn only when sticker_id is non-empty and not the literal "null". The
        // arrival flag is whether this message's id is in stickerArrivals, and the trigger
        // defaults to "both".
        if (message.optString("sticker_id").takeIf { it != "null" }
                ?.isNotEmpty() == true) {
            StickerMessage(
                message.optString("sticker_id"),
                message.optInt("id"),
                stickerArrivals.value.contains(message.optInt("id")),
                stickerEffect,
                stickerMotion.optString("trigger", "both"),
                remember(selected, message) { { selected.value = message } }
            )
        }
        // Photo messages already drew their media above, so this loop covers the other messages,
        // again excluding open-once. Opening is ignored while forwardGesture is true, so a forward
        // swipe does not also select the message.
        if (!photoMessage && message.optJSONObject("fade")
                ?.optString("rule") != "once"
        ) {
            for (item in media) {
                Attachment(
                    item,
                    model,
                    onOpen = remember(selected, message, forwardGesture) {
                        { if (!forwardGesture.value) selected.value = message }
                    }
                )
            }
        }
    }
}
