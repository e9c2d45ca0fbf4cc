/*
 * Shows the Settings screen and, when a section is chosen, swaps the whole screen for that
 * section's own page. The saved `section` name is the switch: the main list and the security
 * checkup set it, and the Back arrow and system back clear it. While a section is open the
 * function returns early, so the main list, the accounts sheet and the profile-photo cropper are
 * not composed. The photo picker hands its result to `photo`, which drives the cropper. For as
 * long as Settings is composed, the window carries FLAG_SECURE, and the returned disposable
 * receives the flag's earlier state.
 */
package tz.co.julio.replica

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * The Settings destination: the signed-in account (a tap opens the accounts sheet), the security
 * checkup, and the section each check opens.
 */
@Composable
internal fun ReplicaSettings(model: InboxModel, state: InboxState, activity: MainActivity) {
    // Null means the main list. Because it is saveable, an open section survives rotation and
    // process recreation, unlike the accounts and photo flags below.
    var section by rememberSaveable { mutableStateOf<String?>(null) }
    var accounts by remember { mutableStateOf(false) }
    // A photo picked for the profile, shown in the cropper until saved or dismissed.
    var photo by remember { mutableStateOf<android.net.Uri?>(null) }
    // The picker reports null when the user cancels, so a cancel leaves `photo` null and no
    // cropper opens.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { photo = it }
    // Keyed on Unit, so the settings load runs once each time this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { model.settings() }
    // The account's details stay out of screenshots and the recent-apps preview while shown.
    DisposableEffect(Unit) {
        // This keeps only the FLAG_SECURE bit: it is zero if the window was not already secure,
        // and equals the flag otherwise.
        val previous = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The object returned here is what the effect disposes when Settings leaves composition.
        AccountSettingsDisposable(true, previous, state, activity)
    }
    section?.let { open ->
        BackHandler { section = null }
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ section = null }) { Icon(PhIcons.Default.ArrowBack, copyText("Back")) }
                // The section's key also serves as its title, put through `copyText` like every
                // other label here.
                Text(copyText(open), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // Each section's own screen.
            when (open) {
                "Appearance" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AllChatsAppearance(model)
                    FontStyles(activity)
                }
                "Language" -> Column(Modifier.padding(16.dp)) {
                    // Each option is a (code, name) pair. The row and its radio button both call
                    // `choose`, so a tap anywhere on the row selects that language.
                    UiLanguages.options.forEach { (code, name) ->
                        Row(Modifier.fillMaxWidth().clickable { UiLanguages.choose(activity, code) }, verticalAlignment = Alignment.CenterVertically) {
                            androidx.compose.material3.RadioButton(UiLanguages.current == code, { UiLanguages.choose(activity, code) })
                            Text(name)
                        }
                    }
                }
                "Devices & activity" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { ManagerConnections(model) }
                "Storage & comfort" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { StorageSettings(model) }
                "App & chat locks" -> AppLockSettings(model, state)
                // The profile card opens as a sheet from its row.
                "Profile" -> {
                    // This flag lives inside the Profile branch, so it resets whenever the user
                    // leaves the section and comes back.
                    var card by remember { mutableStateOf(false) }
                    Text(copyText("Your profile card"), Modifier.fillMaxWidth().clickable { card = true }.padding(16.dp))
                    if (card) PersonalProfileSettings(model, activity) { card = false }
                }
                // A guide's Try it opens where it starts, and leaves the list.
                "Learn Ciao" -> LearnCiao(model) { section = null }
                "Invite & earn Sparks" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    InvitationSettings(model, activity)
                }
                // Android's permission and the two settings the alerts read, read again after a change and on
                // resume (the permission may change in Android's settings meanwhile), as the checkup reads them.
                "Notifications" -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    var revision by remember { mutableIntStateOf(0) }
                    // The counter goes up on every resume, which makes the `remember` below read
                    // the permission again after the user comes back from Android's settings.
                    LifecycleResumeEffect(Unit) { revision++; onPauseOrDispose {} }
                    val session = model.app.session
                    // The counter and `pushReady` both key this, so any change to either re-reads
                    // the permission and the two session settings.
                    val (allowed, alerts, previews) = remember(revision, state.pushReady) { Triple(Alerts.allowed(activity), session.notifications, session.notificationPreviews) }
                    Text(copyText(if (allowed) "Notification permission is allowed." else "Notification permission is off."), style = MaterialTheme.typography.bodySmall)
                    // Turning alerts on asks for the permission first.
                    ToggleRow("Message and call alerts", alerts) { if (it) activity.requestNotifications() else model.enablePush(false); revision++ }
                    ToggleRow("Message previews", previews) { session.notificationPreviews = it; revision++ }
                }
                else -> Unit
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val user = state.user
        Row(
            Modifier.fillMaxWidth().clickable { accounts = true }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tap on the photo changes it; the rest of the row switches accounts.
            val changePhoto = copyText("Change profile photo")
            // This inner clickable takes the tap, so tapping the photo opens the image-only picker
            // and does not open the accounts sheet.
            Box(Modifier.semantics { contentDescription = changePhoto }.clickable { activity.externalFlow { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }) {
                // With no user, this passes an empty name and whatever `optString` gives on null
                // for the photo.
                Avatar(user?.optString("avatar_url"), user?.optString("name").orEmpty(), model, 48)
            }
            Column(Modifier.weight(1f)) {
                Text(user?.optString("name").orEmpty(), fontWeight = FontWeight.SemiBold)
                Text(copyText("Switch account"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        // Each check in the checkup opens its section by passing the section's name back here.
        SecurityCheckup(state, model, activity) { section = it }
        // The sections the checkup doesn't open (UiCopy names them); the Sparks wallet opens over the frame.
        listOf("Appearance", "Language", "Storage & comfort", "Invite & earn Sparks", "Wallet & payments", "Learn Ciao").forEach { name ->
            Text(copyText(name), Modifier.fillMaxWidth().clickable { if (name == "Wallet & payments") model.sparksOpen = true else section = name }.padding(vertical = 12.dp))
        }
        TextButton(model::logout, Modifier.fillMaxWidth()) { Text(copyText("Log out")) }
    }
    // This point is reached only when no section is open, so the accounts sheet is only shown over
    // the main list.
    if (accounts) AccountsSheet(model, activity) { accounts = false }
    // The cropper gets the picked image and clears `photo` when it finishes, which closes it.
    photo?.let { ProfilePhotoCrop(it, model) { photo = null } }
}
