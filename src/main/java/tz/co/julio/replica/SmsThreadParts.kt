package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// A long press holds the message for its actions; while messages are selected it adds or removes
// this one instead.
internal class UnlockedSmsToggleAction(
    private val message: JSONObject,
    private val id: String,
    private val deleting: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val held: MutableState<JSONObject?>,
    private val failure: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (deleting.value) return
        if (selection.value.isEmpty()) { held.value = message; return }
        if (id !in selection.value && selection.value.size >= SmsActions.SELECTION_LIMIT) failure.value = "Choose 1–100 SMS messages."
        selection.value = SmsActions.selected(selection.value, id)
    }
}

// A tap only changes the selection once one is under way.
internal class UnlockedSmsLongClickAction(
    private val id: String,
    private val selection: MutableState<Set<String>>,
    private val deleting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!deleting.value && selection.value.isNotEmpty()) selection.value = SmsActions.selected(selection.value, id)
    }
}

@Composable
internal fun SmsBubbleContent(selected: Boolean, message: JSONObject) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(message.optString("body"), fontWeight = if (selected) FontWeight.Medium else null)
        // A send that failed keeps the reason it was given.
        message.optString("failure").takeIf(String::isNotBlank)?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Opens the chat, or while forwarding makes it the forward's recipient.
internal class MessageClick(
    private val name: String,
    private val number: String,
    private val forward: SmsForwardDraft?,
    private val model: InboxModel,
) : () -> Unit {
    override fun invoke() {
        if (forward != null) model.prepareSms(forward, name, number) else model.openSms(name, number)
    }
}

// Holds the conversation for its actions; nothing while forwarding.
internal class MessageLongClick(
    private val forward: SmsForwardDraft?,
    private val message: JSONObject,
    private val options: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        if (forward == null) options.value = listOf(message.optString("number"))
    }
}

internal fun NameHeadline(name: String, unread: Boolean): @Composable () -> Unit = {
    Text(name, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

internal fun NumberSupporting(message: JSONObject): @Composable () -> Unit = {
    Text(message.optString("body"), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Numbers found on Ciao carry a mark.
internal fun NameLeading(name: String, number: String, model: InboxModel, discovered: MutableState<Set<String>>): @Composable () -> Unit = {
    Box {
        ContactBadge(name, number, null, model)
        if (number in discovered.value) Icon(PhIcons.regular.verified, copyText("On Ciao"), Modifier.size(14.dp).align(Alignment.BottomEnd), MaterialTheme.colorScheme.primary)
    }
}

internal fun UnreadTrailing(message: JSONObject, unread: Boolean, count: Int): @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(SmsActions.timestamp(message.optLong("created")), style = MaterialTheme.typography.labelSmall)
        if (unread) Badge { Text(SmsActions.unreadLabel(count)) }
    }
}
