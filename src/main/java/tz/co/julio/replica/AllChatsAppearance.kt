/*
 * Renders the appearance panel for one chat, or for all chats, plus a small helper that picks
 * inbox page titles. Picking a theme, preparing a wallpaper photo or removing it stores a pending
 * ChatThemeChoice, and a non-null pending choice opens the scope dialog. Applying runs on the IO
 * dispatcher: it saves or removes the wallpaper for the target first, then stores the theme. Each
 * save reuses the user id and token read when the panel composed, while the revision flow re-reads
 * the visible theme after changes.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val ALL_CHATS_WALLPAPER = "all-chats"

/**
 * Only "Inbox" is renamed, and updates wins over sms, so updates=true with sms=true gives "Feed";
 * any other tab is returned unchanged.
 */
fun inboxPageTitle(
    tab: String,
    updates: Boolean,
    sms: Boolean,
): String = when (tab) {
    "Inbox" -> if (updates) "Feed" else if (sms) "SMS" else "Ciao"
    else -> tab
}

/**
 * Shared user-facing appearance panel for one chat, or for all chats when [key] is null.
 * Changes are only saved while the same account is still signed in and unlocked.
 */
@Composable
fun AllChatsAppearance(model: InboxModel, key: String? = null, legacy: String? = null) {
    val session = model.app.session
    val userId = session.userId
    val credential = session.token
    val appearanceRevision by session.appearanceChanges.collectAsStateWithLifecycle()
    // The appearance revision is a key only so that each emitted change re-reads the effective
    // theme.
    val visibleTheme = remember(userId, key, legacy, appearanceRevision) {
        session.effectiveChatTheme(legacy, key)
    }
    val scope = rememberCoroutineScope()
    // The pending choice and scope reset when the user or chat changes, but saving and saveError
    // are not keyed and survive such changes.
    var pendingTheme by remember(userId, key) { mutableStateOf<ChatThemeChoice?>(null) }
    var applyAllChats by remember(userId, key) { mutableStateOf(key == null) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // Every new pick resets the scope default to all chats only when there is no chat key, and
    // clears any earlier error.
    fun selectTheme(choice: ChatThemeChoice?) {
        pendingTheme = choice
        applyAllChats = key == null
        saveError = null
    }

    Text("Choose your look, then apply it to this chat or all chats. Only you see these changes.", style = MaterialTheme.typography.bodySmall)
    LazyThemePicker(visibleTheme ?: "", model) { id -> selectTheme(ChatThemeChoice(id)) }
    Spacer(Modifier.height(6.dp))
    WallpaperSettings(
        model = model,
        key = key ?: ALL_CHATS_WALLPAPER,
        onPrepared = { photo -> selectTheme(ChatThemeChoice(visibleTheme ?: "linen", photo)) },
        removePhoto = { selectTheme(ChatThemeChoice(visibleTheme ?: "linen")) },
        fallback = {},
    )

    pendingTheme?.let { choice ->
        ChatThemeScopeDialog(
            choice = choice,
            canChooseConversation = key != null,
            applyAllChats = applyAllChats,
            onApplyAllChatsChanged = { applyAllChats = it },
            saving = saving,
            error = saveError,
            onDismiss = { if (!saving) pendingTheme = null },
            onApply = {
                saving = true
                saveError = null
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // A failed check throws IllegalStateException, which the catch below
                            // turns into saveError.
                            check(session.userId == userId && session.token == credential && !session.clientLocked) { "Account changed or locked" }
                            // A per-chat scope with a null key throws here and is reported the
                            // same way.
                            val target = if (applyAllChats) ALL_CHATS_WALLPAPER else requireNotNull(key)
                            if (choice.photo != null) {
                                LocalWallpapers.save(model.app, target, userId, credential, choice.photo)
                            } else {
                                LocalWallpapers.remove(model.app, target)
                            }
                            if (applyAllChats) session.setAllChatsTheme(choice.theme, userId, credential)
                            else session.setChatTheme(choice.theme, target, userId, credential)
                        }
                        pendingTheme = null
                        model.notice(if (applyAllChats) "Theme applied to all chats on this phone." else "Theme applied to this chat only.")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        saveError = userMessage(error)
                    } finally {
                        // Runs after success and failure alike, re-enabling dismissal.
                        saving = false
                    }
                }
            },
        )
    }
}
