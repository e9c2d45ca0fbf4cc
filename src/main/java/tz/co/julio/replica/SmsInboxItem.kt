package tz.co.julio.replica

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class SmsInboxItem(
    private val items: List<Any?>,
    private val model: InboxModel,
    private val forward: SmsForwardDraft?,
    private val options: MutableState<List<String>>,
    private val names: MutableState<Map<String, String>>,
    private val unread: MutableState<Map<String, Int>>,
    private val discovered: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index] as JSONObject
        val number = message.optString("number")
        val name = names.value[number] ?: number
        val unreadCount = unread.value[number] ?: 0
        val isUnread = unreadCount > 0
        val onLongClick = remember(forward, options, message) { MessageLongClick(forward, message, options) }
        val onClick = remember(forward, model, name, number) { MessageClick(name, number, forward, model) }
        ListItem(
            modifier = Modifier.combinedClickable(
                enabled = !model.smsPreparing,
                onClick = onClick,
                onLongClick = onLongClick,
            ),
            headlineContent = NameHeadline(name, isUnread),
            supportingContent = NumberSupporting(message),
            leadingContent = NameLeading(name, number, model, discovered),
            trailingContent = UnreadTrailing(message, isUnread, unreadCount),
        )
    }
}
