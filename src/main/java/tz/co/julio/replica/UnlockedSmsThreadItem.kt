/*
 * Renders one SMS message from a lazy list as a chat bubble, aligned left when incoming and right
 * when outgoing. The class is built with shared state holders for the clock, deleting flag,
 * selected ids, held message and failure text, and invoking it with a lazy item scope and index
 * draws that row. The message JSON is read into sent and delivered index lists, which SmsPolicy
 * turns into a status string along with the creation time and current time. Outgoing bubbles then
 * show an icon and description chosen from that status.
 */
package tz.co.julio.replica

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The state holders are shared with the caller, so a selection made here shows up in every other
 * row and screen that reads the same objects.
 */
internal class UnlockedSmsThreadItem(
    private val items: List<Any?>,
    private val now: MutableLongState,
    private val deleting: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val held: MutableState<JSONObject?>,
    private val failure: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a JSONObject or this cast throws, and getLong("created") further down
        // throws when that key is missing.
        val message = items[index] as JSONObject
        val incoming = message.optBoolean("incoming")
        // A missing or non-array "sent" entry gives an empty list, and any element that is not an
        // int is read as 0.
        val sent = message.optJSONArray("sent")?.let { array ->
            List(array.length()) { array.optInt(it) }
        } ?: emptyList()
        val delivered = message.optJSONArray("delivered")?.let { array ->
            List(array.length()) { array.optInt(it) }
        } ?: emptyList()
        // Reading now.longValue during composition makes this row recompose whenever the clock
        // state changes, so a time-dependent status can move on without the message itself
        // changing.
        val status = SmsPolicy.status(sent, delivered, message.getLong("created"), now.longValue)
        // animateItem is only available inside LazyItemScope, which is why the row is built within
        // the passed scope.
        with(scope) {
            Row(
                Modifier.fillMaxWidth().animateItem(),
                if (incoming) Arrangement.Start else Arrangement.End,
                Alignment.Top,
            ) {
                // widthIn caps a bubble at 320dp, so long texts wrap instead of spanning the row.
                Column(
                    Modifier.widthIn(max = 320.dp),
                    horizontalAlignment = if (incoming) Alignment.Start else Alignment.End,
                ) {
                    val messageId = message.optString("id")
                    // Selection is tracked by id, so two messages with the same id are selected
                    // and unselected together.
                    val selected = messageId in selection.value
                    // Each remember caches its action object and builds a new one only when one of
                    // its listed keys changes; long press gets UnlockedSmsToggleAction and a plain
                    // tap gets UnlockedSmsLongClickAction.
                    Surface(
                        Modifier.combinedClickable(
                            onLongClick = remember(
                                deleting,
                                selection,
                                held,
                                message,
                                messageId,
                            ) { UnlockedSmsToggleAction(message, messageId, deleting, selection, held, failure) },
                            onClick = remember(
                                selection,
                                deleting,
                                messageId,
                            ) { UnlockedSmsLongClickAction(messageId, selection, deleting) },
                        ),
                        RoundedCornerShape(20.dp),
                        border = if (selected) BorderStroke(
                            2.dp,
                            MaterialTheme.colorScheme.primary,
                        ) else null,
                        color = when {
                            // Selection is checked first, so a selected bubble uses the secondary
                            // container colour whichever direction it came from.
                            selected -> MaterialTheme.colorScheme.secondaryContainer
                            incoming -> MaterialTheme.colorScheme.surfaceVariant
                            else -> MaterialTheme.colorScheme.primaryContainer
                        },
                    ) { SmsBubbleContent(selected, message) }
                    Row(
                        Modifier.padding(start = 8.dp, top = 4.dp, end = 8.dp),
                        Arrangement.spacedBy(6.dp),
                        Alignment.CenterVertically,
                    ) {
                        Text(
                            SmsActions.timestamp(message.getLong("created")),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Delivery state is only meaningful for messages this device sent, so
                        // incoming rows show just the timestamp.
                        if (!incoming) run {
                            // Any status outside the five named ones, such as a pending send,
                            // falls through to the clock icon and the "Sending through SIM" text.
                            val icon = when (status) {
                                "delivered" -> PhIcons.Default.DoneAll
                                "sent" -> PhIcons.Default.Done
                                "delivery_failed" -> PhIcons.Default.ErrorOutline
                                "failed" -> PhIcons.Default.ErrorOutline
                                "unknown" -> PhIcons.Default.HelpOutline
                                else -> PhIcons.Default.Schedule
                            }
                            val description = when (status) {
                                "delivered" -> "Carrier confirmed delivery"
                                "sent" -> "Sent, delivery unconfirmed"
                                "delivery_failed" -> "Carrier reported delivery failure"
                                "failed" -> "Sending failed or unconfirmed"
                                "unknown" -> "No carrier confirmation"
                                else -> "Sending through SIM"
                            }
                            // A substring check covers both "failed" and "delivery_failed", so
                            // both are tinted with the error colour.
                            val tint = if (status.contains("failed")) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            }
                            Icon(icon, description, Modifier.size(17.dp), tint)
                        }
                    }
                }
            }
        }
    }
}
