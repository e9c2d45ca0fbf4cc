/*
 * Shows a bottom sheet of the phone's saved contacts and, unless smsOnly is set, marks which of
 * their numbers are on Ciao. A LaunchedEffect does the loading and restarts whenever the
 * permission, the refresh counter or the session changes. It reads contacts with readContacts,
 * seeds matches from saved history, then posts the unchecked numbers to "phone-discovery" in
 * rounds and saves the matches through model.rememberDiscoveredContacts. The list puts matched
 * contacts first. Tapping a row either hands the contact to onSmsContact or opens a dialog to
 * chat, send an SMS or invite, and the invite dialog leaves the app through WhatsApp or SMS.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Accepts E.164 form: a plus sign, a first digit of 1 to 9, then 6 to 14 more digits, so 7 to 15
 * digits in all. For example, "+255712345678" matches and "0712345678" does not. readContacts uses
 * it to decide whether the provider's normalized number can be used as is.
 */
private val PHONE = Regex("\\+[1-9][0-9]{6,14}")
/**
 * In smsOnly mode discovery is skipped and only SMS-capable, unblocked numbers are listed. Tapping
 * a row then calls onSmsContact, if one is given, and closes the sheet.
 */
@Composable
fun NativeContacts(
    model: InboxModel,
    activity: MainActivity,
    smsOnly: Boolean = false,
    onSmsContact: ((PhoneContact) -> Unit)? = null,
    dismiss: () -> Unit,
) {
    // userId and token are captured at composition and serve as effect keys. The lookup loop also
    // compares them with the live session to abort when the user changes.
    val userId = model.app.session.userId
    val token = model.app.session.token
    // The initial value comes from a permission check, and the launcher callback below updates it
    // after the user answers.
    var allowed by remember { mutableStateOf(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    var contacts by remember { mutableStateOf<List<PhoneContact>>(emptyList()) }
    // Keyed by normalized number; the value is the server's match object, which holds
    // "replica_id".
    var matches by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    // Numbers already sent to discovery, so a rerun skips them. The refresh button empties this
    // set to force a full lookup.
    var checked by remember { mutableStateOf<Set<String>>(emptySet()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key, so incrementing it restarts the load.
    var refresh by remember { mutableIntStateOf(0) }
    // Each non-null value shows its own dialog: inviting opens the invite dialog and selected
    // opens the contact actions.
    var inviting by remember { mutableStateOf<PhoneContact?>(null) }
    var selected by remember { mutableStateOf<PhoneContact?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        allowed = granted
        if (!granted) error = "Contact access is off. You can still connect with a Ciao ID."
    }
    // A change in any key cancels the running effect and starts a fresh one.
    LaunchedEffect(allowed, refresh, userId, token) {
        if (!allowed) return@LaunchedEffect
        loading = true; error = null
        try {
            contacts = readContacts(activity)
            // The finally block still clears loading on this early return.
            if (smsOnly) return@LaunchedEffect
            // Tries the "contacts" history entry first, then "replica-contacts". Either one is
            // parsed as a JSON object keyed by phone number.
            val remembered = withContext(Dispatchers.IO) {
                val raw =
                    model.app.history.read("contacts", userId)?.toString()
                        ?: model.app.history.read(
                            "replica-contacts",
                            userId,
                        )?.toString()
                raw?.let(::JSONObject)
            }
            val phoneSet = contacts.mapNotNull { it.normalized }.toSet()
            // Seeds only when matches is empty, so results from an earlier run in this composition
            // are not overwritten. Saved numbers no longer among the phone's contacts are dropped.
            if (matches.isEmpty() && remembered != null) {
                matches = remembered.keys().asSequence()
                    .filter { it in phoneSet }
                    .mapNotNull { phone ->
                        remembered.optJSONObject(phone)
                            ?.let { phone to it }
                    }
                    .toMap()
            }
            // Contacts without a normalized number are never sent for discovery.
            val unique = contacts.mapNotNull { it.normalized }.distinct().filterNot { it in checked }
            // Two batches of up to 100 numbers are looked up together; the lookup stops if the signed-in session changes.
            for (batch in unique.chunked(100).chunked(2)) {
                // A CancellationException thrown here is rethrown by the first catch, so no error
                // text appears. The finally block still clears loading.
                if (model.app.session.userId != userId || model.app.session.token != token) throw CancellationException("Session changed")
                // If one request fails, coroutineScope cancels its sibling and the exception
                // reaches the generic catch.
                val results = coroutineScope {
                    batch.map { numbers ->
                        async {
                            val body = JSONObject()
                                .put("phone_numbers", JSONArray(numbers))
                            numbers to
                                model.app.api.call(
                                    "phone-discovery",
                                    "POST",
                                    body,
                                    expectedToken = token,
                                )
                        }
                    }.awaitAll()
                }
                // Checked again because the session may have changed while the requests were in
                // flight. Results for the old session are then discarded.
                if (model.app.session.userId != userId || model.app.session.token != token) throw CancellationException("Session changed")
                for ((numbers, result) in results) {
                    // Each match names a number by its index within the posted batch. A missing
                    // index (-1) or an index out of range is dropped.
                    val found = result.optJSONArray("matches")
                        ?.objects().orEmpty()
                        .mapNotNull { item ->
                            numbers.getOrNull(
                                item.optInt("index", -1),
                            )
                                ?.let { it to item }
                        }
                    // Old entries for this batch are removed before the new ones are added, so a
                    // number the server no longer returns loses its mark. For example, with batch
                    // [A,B], an earlier match on A and a reply naming only B, the result is just
                    // B.
                    matches = matches - numbers.toSet() + found.toMap()
                    checked = checked + numbers
                }
                // Saved after each round so progress survives a later failure. yield gives the UI
                // a chance to run between rounds.
                model.rememberDiscoveredContacts(matches)
                yield()
            }
            // Also runs when there was nothing left to look up, which saves the seeded matches.
            model.rememberDiscoveredContacts(matches)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            // An ApiFailure with status 429 gets the pause message and every other failure gets
            // the connection message. Matches found so far are kept.
            error = if (err is ApiFailure && err.status == 429) {
                "Discovery paused. Try again in a minute."
            } else {
                "Saved contacts are shown. Discovery needs a connection."
            }
        } finally { loading = false }
    }
    StableBottomSheet(dismiss) { Column(Modifier.fillMaxWidth().fillMaxHeight(.9f).padding(horizontal = 16.dp)) {
        // Refresh clears checked so every number is looked up again. It is disabled while loading
        // or without permission.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(copyText(if (smsOnly) "SMS contacts" else "Contacts"), style = MaterialTheme.typography.titleLarge); IconButton({ checked = emptySet(); refresh += 1 }, enabled = allowed && !loading) { Icon(PhIcons.Default.ArrowClockwise, "Refresh presence") } }
        // The permission request goes through activity.externalFlow. A denial sets the error text
        // in the launcher callback.
        if (!allowed) { Text(copyText(if (smsOnly) "Search saved contacts on this phone. Contact names stay on your device." else "Find people you know on Ciao. Only numbers are checked, not contact names.")); Button({ activity.externalFlow { permission.launch(Manifest.permission.READ_CONTACTS) } }, Modifier.fillMaxWidth()) { Icon(PhIcons.Default.AddressBook, null); Spacer(Modifier.width(8.dp)); Text(if (smsOnly) "Allow contact access" else "Find phone contacts") } }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Name or phone") }, leadingIcon = { Icon(PhIcons.Default.MagnifyingGlass, null) }, singleLine = true)
        // The self-chat entry appears only with an empty query outside smsOnly mode.
        if (query.isBlank() && !smsOnly) SelfChatContact(model) { dismiss(); model.openSelfChat() }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
        error?.let { Text(it, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall) }
        // Recomputed only when contacts, query, matches or smsOnly change. The normalized number
        // is used where present and the raw number otherwise. Partitioning keeps readContacts'
        // name order within the matched group and within the other group.
        val sorted = remember(contacts, query, matches, smsOnly) {
            val filtered = contacts
                .filter { SmsRecipientPolicy.matches(it.name, it.normalized ?: it.phone, query) }
                .filter { !smsOnly || (SmsPolicy.number(it.normalized ?: it.phone) != null && !model.app.smsBlocks.blocked(it.normalized ?: it.phone)) }
            val pinned = filtered.filter { matches[it.normalized] != null }
            val others = filtered.filter { matches[it.normalized] == null }
            pinned + others
        }
        // Counts matched rows after filtering, so the count follows the search query.
        val replicaCount = sorted.count { matches[it.normalized] != null }
        if (replicaCount > 0) TextButton({ scope.launch { listState.animateScrollToItem(0) } }) { Icon(PhIcons.Default.Chat, null); Spacer(Modifier.width(8.dp)); Text("$replicaCount on Ciao \u00b7 Show at top") }
        // The header item shifts the contacts down by one, so scrolling to index 0 shows the
        // header.
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) { if (replicaCount > 0) item(key = "replica-section") { Text(copyText("Available on Ciao"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp).fillMaxWidth().semantics { heading() }) }
            // The row key matches readContacts' dedupe key, normalized number or else raw number,
            // so keys stay unique.
            items(sorted, key = { it.normalized ?: it.phone }) { contact -> val found = matches[contact.normalized]; Row(Modifier.fillMaxWidth().clickable { if (smsOnly && onSmsContact != null) { onSmsContact(contact); dismiss() } else selected = contact }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Avatar(null, contact.name, model, 44); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(contact.name, style = MaterialTheme.typography.titleMedium); Text(if (smsOnly) copyText("Send with this phone's default SMS app") else if (found != null) copyText("On Ciao") else copyText("Invite to Ciao"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } } } }
    } }
    // The Chat action appears only for a matched contact. Send SMS and Invite are always offered.
    selected?.let { c -> val r = matches[c.normalized]; AlertDialog({ selected = null }, confirmButton = { TextButton({ selected = null }) { Text("Close") } }, icon = { Icon(PhIcons.Default.User, null) }, title = { Text(c.name) }, text = { Column {
        // The conversation is created in viewModelScope so it continues after the sheet is
        // dismissed. Failures go to model.failure.
        if (r != null) TextButton({ val id = r.getString("replica_id"); model.rememberContact(id, c.normalized ?: c.phone); model.viewModelScope.launch { runCatching { model.createConversation(id, "", "", false, "", emptySet()) }.onFailure(model::failure) }; selected = null; dismiss() }) { Text("Chat") }
        TextButton({ model.openSms(c.name, c.normalized ?: c.phone); selected = null; dismiss() }) { Text("Send SMS") }
        TextButton({ inviting = c; selected = null }) { Text("Invite") }
    } }) }
    inviting?.let { c ->
        val message = "Chat with me on Ciao \u2014 messages, calls and a little closer connection. Download the Android app: " + model.api.origin.resolve("download/android")
        val number = c.normalized ?: c.phone
        // Any failure to start the activity shows a note; the invite dialog closes either way.
        fun open(intent: Intent) { if (runCatching { activity.startActivity(intent) }.isFailure) error = "No app available for that action."; inviting = null }
        // The WhatsApp link keeps only digits, so "+255712345678" becomes "255712345678". For SMS,
        // the in-app sender is used when SmsRecipientPolicy.useNative allows it; otherwise a
        // system smsto intent carries the message in sms_body.
        AlertDialog({ inviting = null }, confirmButton = { TextButton({ val phone = number.filter(Char::isDigit); open(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=${Uri.encode(message)}"))) }) { Text("WhatsApp") } }, dismissButton = { TextButton({ if (SmsRecipientPolicy.useNative(true, DefaultSms.active(activity))) { model.openSms(c.name, number, message); inviting = null; dismiss() } else open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(number)}")).putExtra("sms_body", message)) }) { Text("SMS") } }, icon = { Icon(PhIcons.Default.UserPlus, null) }, title = { Text("Invite ${c.name}") }, text = { Text("Send a download link by WhatsApp or SMS.") })
    }
}
/**
 * Runs the provider query on the IO dispatcher and returns one PhoneContact per distinct number.
 */
suspend fun readContacts(activity: MainActivity): List<PhoneContact> = withContext(Dispatchers.IO) {
    val telephony = activity.getSystemService(TelephonyManager::class.java)
    // Uses the network country if it is two letters long, then the SIM country, then the locale
    // country. It is uppercased before formatting.
    val fallback = telephony?.networkCountryIso?.takeIf { it.length == 2 } ?: telephony?.simCountryIso?.takeIf { it.length == 2 } ?: Locale.getDefault().country
    // An insertion-ordered map keeps the cursor's name order in the result.
    val byPhone = linkedMapOf<String, PhoneContact>()
    // Rows are sorted by display name ignoring case. A null cursor leaves the list empty.
    activity.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER), null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE")?.use { cursor ->
        while (cursor.moveToNext()) {
            // Lets cancellation stop a long scan between rows.
            ensureActive()
            val name = cursor.getString(0).orEmpty(); val raw = cursor.getString(1).orEmpty()
            var normalized = cursor.getString(2)?.takeIf { PHONE.matches(it) }
            // Used when the provider's value is missing or fails PHONE. An exception or a null
            // result leaves the contact without a normalized number.
            if (normalized == null) normalized = runCatching { PhoneNumberUtils.formatNumberToE164(raw, fallback.uppercase(Locale.ROOT)) }.getOrNull()
            // Blank numbers are skipped, and a blank name is replaced by the number. When two rows
            // share a key, the first in name order is kept.
            if (raw.isNotBlank()) byPhone.putIfAbsent(normalized ?: raw, PhoneContact(name.ifBlank { raw }, raw, normalized))
        }
    }
    byPhone.values.toList()
}
