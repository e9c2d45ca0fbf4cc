/*
 * Builds the action sheet for a held message inside GlassActions, with a preview of the message on
 * top. MessageActionSurface removes duplicate actions by id, then splits them into three disjoint
 * groups: up to four quick actions in a fixed order, tool actions shown as rows, and the rest
 * hidden behind a "More actions" toggle. For a message with a positive id it also offers
 * reactions, the first five in a scrolling row and the rest in an expandable grid, and each
 * reaction calls model.react and then dismiss. ActionToolRow draws one full-width row per action.
 */
package tz.co.julio.replica

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MessageActionSurface(
    model: InboxModel, message: JSONObject, actions: List<MessageActionItem>,
    reactions: List<String>, dismiss: () -> Unit,
) {
    // `more` is keyed on the message id, so it collapses again when a different message is shown.
    // expandedReactions has no key, so it keeps its value across recompositions even if the
    // message changes.
    var more by remember(message.optInt("id")) { mutableStateOf(false) }
    var expandedReactions by remember { mutableStateOf(false) }
    // distinctBy keeps the first action for each id, so later duplicates are dropped before any
    // grouping.
    val unique = actions.distinctBy { it.id }
    val primaryIds = listOf(
        MessageActionId.REPLY, MessageActionId.COPY, MessageActionId.FORWARD,
        MessageActionId.BOOKMARK, MessageActionId.DOWNLOAD, MessageActionId.OPEN
    )
    // Order comes from primaryIds, not from `actions`. For example, with FORWARD, OPEN, REPLY,
    // COPY and BOOKMARK present, primary is REPLY, COPY, FORWARD, BOOKMARK, and OPEN falls through
    // to managed.
    val primary = primaryIds.mapNotNull { id -> unique.firstOrNull { it.id == id } }.take(4)
    val toolIds = setOf(MessageActionId.ASSIST, MessageActionId.STICKERS, MessageActionId.PLAN, MessageActionId.REMINDER)
    val advanced = unique.filter { it.id in toolIds && it !in primary }
    // Managed is everything left over, so each unique action appears in exactly one of primary,
    // advanced or managed.
    val managed = unique.filter { it !in advanced && it !in primary }
    GlassActions(model, dismiss, { HeldMessagePreview(message) }) {
        // optInt yields 0 for a missing or non-numeric id, so messages without a positive id get
        // no reaction controls.
        if (message.optInt("id") > 0) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A reaction is highlighted only when the message's "reactions" array has an entry
                // with this kind and the current session's user id. A missing array counts as not
                // selected.
                reactions.take(5).forEach { kind ->
                    val selected = message.optJSONArray("reactions")
                        ?.let(::objects)
                        ?.any { it.optString("reaction") == kind && it.optInt("user_id") == model.app.session.userId }
                        ?: false
                    FilledTonalIconButton(
                        { model.react(message.getInt("id"), kind); dismiss() },
                        Modifier.size(48.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
                    ) { ReactionOrb(reactionEmoji(kind), 29) }
                }
                // The toggle only reveals reactions after the fifth. The first five stay visible
                // in either state.
                IconButton(
                    onClick = { expandedReactions = !expandedReactions }
                ) {
                    Icon(PhIcons.regular.expandMore,
                        "Show all reactions", Modifier.size(24.dp))
                }
            }
        }
        if (message.optInt("id") > 0 && expandedReactions) {
            FlowRow(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // drop(5) complements take(5), so with five or fewer reactions this grid is empty.
                reactions.drop(5).forEach { kind ->
                    IconButton({ model.react(message.getInt("id"), kind); dismiss() }) {
                        ReactionOrb(reactionEmoji(kind), 29)
                    }
                }
            }
        }
        if (primary.isNotEmpty()) {
            Text(
                copyText("Quick actions"),
                Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // When font scale is above 1.25, quick actions wrap at two per row instead of four.
        // weight(1f) shares each row evenly among its tiles.
        val largeText = LocalDensity.current.fontScale > 1.25f
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            maxItemsInEachRow = if (largeText) 2 else 4) {
            // Each tile calls the action's own execute. Unlike reactions, it does not call dismiss
            // here.
            primary.forEach { action ->
                Surface(
                    action.execute,
                    Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh
                ) {
                    Column(Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
                        Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
                        Icon(action.icon, null, Modifier.size(22.dp))
                        Text(copyText(action.label), maxLines = 2, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Tool actions keep the relative order they had in the incoming list.
        advanced.forEach { ActionToolRow(it) }
        if (managed.isNotEmpty()) {
            TextButton(
                onClick = { more = !more },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(copyText("More actions"), Modifier.weight(1f))
                Icon(if (more) PhIcons.regular.expandLess else PhIcons.regular.expandMore, null)
            }
            // Managed rows are composed only while `more` is true.
            if (more) managed.forEach { ActionToolRow(it) }
        }
    }
}

@Composable
private fun ActionToolRow(action: MessageActionItem) {
    // Destructive actions use the error color for both the icon and the label. All other actions
    // use onSurface.
    val tint = if (action.destructive) MaterialTheme.colorScheme.error else
        MaterialTheme.colorScheme.onSurface
    // heightIn keeps each row at least 48dp tall, even when the label is short.
    TextButton(
        onClick = action.execute,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Icon(action.icon, null, Modifier.size(21.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        Text(copyText(action.label), Modifier.weight(1f), color = tint,
            style = MaterialTheme.typography.bodyMedium)
    }
}
