/*
 * Decides whether the guide is shown, then shows it. Eligibility needs a positive owner and ready,
 * empty, online, unseen state. The sheet presents the "chats" lesson, wiring its scan action to
 * onConnect.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable

fun inboxGuideEligible(
    owner: Int,
    ready: Boolean,
    empty: Boolean,
    offline: Boolean,
    seen: Boolean
) = owner > 0 && ready && empty && !offline && !seen

@Composable
fun InboxGuide(onClose: () -> Unit, onConnect: () -> Unit, onContacts: () -> Unit) {
    LearnLessonSheet(
        lesson = LearnCatalog.lesson("chats"),
        onDismiss = onClose,
        onScan = onConnect)
}
