/*
 * Shows a contact's profile dialog for an SMS number, with a circular badge, a count of stored
 * messages and actions to dial, message, open a chat or share an invitation. ContactBadge shows
 * the matched record's avatar_url through Avatar when it has one. Otherwise it draws the initials
 * from contactInitials on a pastel circle picked from the number. SmsPersonProfile counts messages
 * off the main thread and shows the count once the query finishes. The chat and invite buttons
 * depend on whether a match record is present.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps the first character of at most two whitespace-separated words, upper-cased, so "  ada
 * lovelace byron" gives "AL". A blank name gives "?".
 */
internal fun contactInitials(name: String) =
    name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.take(2)
        .map { it.take(1).uppercase() }.joinToString("")
        .ifBlank { "?" }

/** Matched contacts show their avatar; others get a background picked from the number. */
@Composable
internal fun ContactBadge(
    name: String,
    number: String,
    match: JSONObject?,
    model: InboxModel,
    size: Int = 44,
) {
    // A missing or blank avatar_url, or no match at all, falls through to the initials circle.
    val avatar = match?.optString("avatar_url")?.takeIf(String::isNotBlank)
    if (avatar != null) {
        Avatar(avatar, name, model, size)
        return
    }
    val palette = listOf(
        Color(0xFFDED4F5),
        Color(0xFFCDE8E5),
        Color(0xFFD7E2FA),
        Color(0xFFF2DDCF),
        Color(0xFFF0D9E5),
    )
    // Masking with Int.MAX_VALUE clears the sign bit, so the index is never negative. A hash of -7
    // becomes 2147483641, and 2147483641 % 5 = 1 selects the second colour. The same number always
    // gets the same colour.
    val background = palette[(number.hashCode() and Int.MAX_VALUE) % palette.size]
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            contactInitials(name),
            color = Color(0xFF24303C),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
fun SmsPersonProfile(
    name: String,
    number: String,
    match: JSONObject?,
    model: InboxModel,
    activity: MainActivity,
    dismiss: () -> Unit,
) {
    // Stays null until the query returns and whenever the count is withheld, and null hides the
    // count line.
    var messageCount by remember { mutableStateOf<Long?>(null) }
    // Counts the stored SMS for this number, unless reading is not allowed or the number is locked.
    LaunchedEffect(number) {
        messageCount = withContext(Dispatchers.IO) {
            // Returning null here skips the query, so the dialog never reveals how many messages a
            // locked number has.
            if (!DefaultSms.canRead(activity) || model.app.smsPrivacy.locked(number)) null
            else {
                val plan = SmsHistoryQuery.plan(number, emptyList())
                // A failing query yields null, and so does a null cursor. A cursor with no first
                // row gives 0.
                runCatching {
                    activity.contentResolver.query(
                        Telephony.Sms.CONTENT_URI,
                        arrayOf("COUNT(*) AS message_count"),
                        plan.selection,
                        plan.arguments?.toTypedArray(),
                        null,
                    )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
                }.getOrNull()
            }
        }
    }
    // Its only confirm action is Done, and it simply dismisses.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(copyText("Done")) } },
        icon = { ContactBadge(name, number, match, model, 74) },
        title = { Text(name) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(number, style = MaterialTheme.typography.bodyLarge)
                // The count text is only shown once a non-null count is available.
                messageCount?.let {
                    Text(
                        "$it ${copyText("SMS on this phone")}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // ACTION_DIAL opens a dialer with the number filled in and does not place the
                    // call itself. If startActivity throws, for example when no app handles the
                    // intent, a notice is posted instead.
                    OutlinedButton(
                        onClick = {
                            activity.externalFlow {
                                runCatching {
                                    activity.startActivity(
                                        Intent(
                                            Intent.ACTION_DIAL,
                                            Uri.fromParts("tel", number, null),
                                        ),
                                    )
                                }.onFailure { model.notice("No calling app is available.") }
                            }
                        },
                        enabled = SmsPolicy.number(number) != null,
                    ) { Text(copyText("Call")) }
                    // Only closes the dialog and takes no other action.
                    FilledTonalButton(onClick = dismiss) { Text(copyText("Message")) }
                }
                // For a matched contact, the dialog is dismissed and the SMS view closed before
                // create runs with the match's replica_id.
                if (match != null)
                    TextButton(onClick = {
                        dismiss()
                        model.closeSms()
                        model.create(match.optString("replica_id"))
                    }) { Text(copyText("Open encrypted chat")) }
                else
                    TextButton(onClick = {
                        activity.externalFlow {
                            // Embeds the signed-in user's replica_id, or nothing when there is no
                            // user. It also includes a download link resolved against the API
                            // origin.
                            val invitation = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Chat with me on Ciao — conversations, moments and calls, together. " +
                                        "My Ciao ID: ${model.state.value.user?.optString("replica_id").orEmpty()}. " +
                                        "Download: ${model.api.origin.resolve("download/android")}",
                                )
                            // The chooser lets the user pick which app shares the plain-text
                            // invitation.
                            activity.startActivity(Intent.createChooser(invitation, "Invite to Ciao"))
                        }
                    }) { Text(copyText("Invite to Ciao")) }
            }
        },
    )
}
