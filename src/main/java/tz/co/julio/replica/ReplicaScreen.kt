package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's root, set by MainActivity: the welcome splash, then sign-in while signed out, the
 * unlock screen while locked, and otherwise the main frame with the chat list. Alerts and the
 * model's errors and notices show over all of them.
 */
@Composable
fun ReplicaScreen(model: InboxModel, pendingCall: String?, clearPendingCall: () -> Unit, activity: MainActivity) {
    val inbox = model.state.collectAsState()
    val state = inbox.value
    var welcomed by rememberSaveable { mutableStateOf(false) }
    // The intro shows on a phone with no account yet.
    val firstStart = remember { model.app.session.token == null && model.app.session.accounts.list().isEmpty() }
    val call by model.app.calls.state.collectAsState()
    var callMinimised by remember(call.roomId) { mutableStateOf(false) }
    MaterialTheme(colorScheme = replicaColors(state.dark, appPaletteId(state.extras ?: org.json.JSONObject())), typography = appTypography(AppFonts.current)) {
        Surface(Modifier.fillMaxSize()) {
            when {
                !welcomed -> WelcomeScreen(firstStart) { welcomed = true }
                state.user == null && model.app.session.token == null -> NativeAuth(model, activity, state, state.loading)
                state.appLocked -> UnlockScreen(model, state)
                state.proRequired -> ProAccessScreen(model)
                state.waitingRoom != null -> WaitingRoom(state.waitingRoom, model)
                call.roomId != null && !callMinimised -> NativeCallScreen(call, model, activity) { callMinimised = true }
                else -> ReplicaMain(model, state, activity)
            }
            // A minimised call goes on behind the app; its bar brings the call screen back.
            if (call.roomId != null && callMinimised && !state.appLocked) Box(Modifier.safeDrawingPadding().fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Button({ callMinimised = false }) { Text(copyText("Call in progress")) }
            }
            MiniAlertHost(model, state.connection)
            // Photos and videos on their way up are reviewed here, except while the app is locked.
            if (!state.appLocked) tz.co.julio.replica.media.MediaReviewHost(model.app.mediaReviews)
            // A new account finishes its profile, then adds the phone number the server asks for.
            if (welcomed && !state.appLocked) when {
                state.user?.optBoolean("profile_required") == true -> GoogleProfileSetup(state, model)
                state.user?.optBoolean("phone_required") == true -> PhoneSetup(state, model)
            }
            // A group's invitation from a link, once signed in and unlocked.
            if (welcomed) GroupInvitePrompt(model)
            // The app update dialog, over every screen but the splash and the lock.
            if (welcomed && !state.appLocked) AppUpdateDialog(model.app.updates, activity)
            // A password reset link opened from the email.
            model.resetLink?.let { link -> PasswordResetSheet(link, model) { model.resetLink = null } }
        }
    }
    LaunchedEffect(state.error, state.user) { showReplicaError(inbox, model) }
    LaunchedEffect(state.notice) { showReplicaNotice(inbox, model) }
    LaunchedEffect(model) { model.app.authorizationRevoked.collect(OwnerRevocationCollector(model)) }
    // A call that ended on its own (declined, cut off, refused by Android) says why.
    LaunchedEffect(call.error, call.roomId) { if (call.roomId == null) call.error?.let(model::notice) }
    // The room tools follow the call's room once it connects.
    LaunchedEffect(model) { ActiveRoomFlow(model.app.calls.state).filterNotNull().distinctUntilChanged().collect(RoomOpenCollector(model)) }
    // Once an account switch has ended, the screen starts again for the account now current.
    // Keyed on the outcome: a switch may set and clear accountsBusy between two frames.
    val switched = !model.accountsBusy && model.retired
    LaunchedEffect(switched) { if (switched) activity.restartAccountScreen(model.accountSwitchFailed) }
    // A call answered from its notification waits until the account is signed in and unlocked.
    LaunchedEffect(pendingCall, state.user, state.appLocked) {
        if (pendingCall != null && state.user != null && !state.appLocked) {
            clearPendingCall()
            // The incoming-call screen answered it: this call takes the answer, then joins.
            // The answer runs in the model's scope: clearing the pending call restarts this effect.
            if (model.app.telecom.registration.claimAnswer(pendingCall)) model.viewModelScope.launch {
                runCatching { model.app.calls.answerFromSystem(pendingCall) }.onFailure(model::failure)
            }
        }
    }
}

/** Held in a call's waiting room until a host lets this person in; leaving drops the wait. */
@Composable
private fun WaitingRoom(room: org.json.JSONObject, model: InboxModel) {
    Box(Modifier.safeDrawingPadding().fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(room.optString("title", "Call"), style = MaterialTheme.typography.headlineSmall)
            Text(copyText("Waiting for the host to let you in"))
            TextButton(model::cancelWaiting) { Text(copyText("Leave")) }
        }
    }
}

/** The PIN unlock, checked on this phone first and by the server when this phone has no copy. */
@Composable
private fun UnlockScreen(model: InboxModel, state: InboxState) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun check(password: String) = scope.launch {
        val local = withContext(Dispatchers.IO) { UnlockCheckPin(model, password).run() }
        val verified = local || runCatching { model.api.call("app-lock/verify", "POST", json("password" to password, "target" to "app")) }
            .onFailure { error = it.userMessage() }.isSuccess
        if (!verified) return@launch
        if (!local) withContext(Dispatchers.IO) { UnlockSavePin(model, password).run() }
        pin = ""
        error = null
        model.unlock()
    }
    Box(Modifier.safeDrawingPadding().fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(copyText("Ciao is locked"), style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                pin, { value -> pin = value.filter(Char::isDigit).take(6); error = null }, Modifier.fillMaxWidth(),
                label = { Text(copyText("PIN")) }, isError = error != null, supportingText = { error?.let { Text(it) } }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Button({ check(BiometricLockPolicy.appPhrase(pin)) }, Modifier.fillMaxWidth(), enabled = pin.length == 6 && !state.loading) { Text(copyText("Unlock")) }
            BiometricUnlockButton(model, BiometricLockPolicy.APP, copyText("Unlock with biometrics")) { secret -> check(secret) }
        }
    }
}

/**
 * The signed-in frame: the dock's destinations, and under Inbox the Chats, Feed and SMS tabs with
 * the chat list under Chats.
 */
@Composable
private fun ReplicaMain(model: InboxModel, state: InboxState, activity: MainActivity) {
    var tab by rememberSaveable { mutableStateOf("chats") }
    var destination by rememberSaveable { mutableStateOf("Inbox") }
    // A notification or link that names a section opens it.
    LaunchedEffect(model.extraDestination) {
        when (model.extraDestination) {
            "Inbox" -> tab = "chats"
            "Updates" -> tab = "feed"
            "SMS" -> tab = "sms"
            "Together" -> model.setTogetherHubOpen(true)
            "Sparks" -> model.sparksOpen = true
        }
        model.extraDestination?.let { destination = if (it == "Settings" || it == "Groups") it else "Inbox" }
        model.extraDestination = null
    }
    // The chat list this phone keeps shows until the server's arrives.
    val owner = model.app.session.userId
    LaunchedEffect(owner) {
        model.app.session.token?.let { withContext(Dispatchers.Default) { model.app.history.observeRecord("list", owner).collect(InboxCacheCollector(model, owner, it)) } }
    }
    Scaffold(Modifier.safeDrawingPadding(), bottomBar = {
        NavigationBar {
            listOf("Inbox" to PhIcons.regular.chat, "Groups" to PhIcons.regular.groups, "Calls" to PhIcons.regular.call, "Discover" to PhIcons.regular.explore, "Settings" to PhIcons.regular.settings).forEach { (name, icon) ->
                // Discover opens business discovery over the frame.
                NavigationBarItem(destination == name, { if (name == "Discover") model.setBusinessDestination(BusinessDestination()) else destination = name }, {
                    if (name == "Groups" && state.groupsBadge > 0) BadgedBox({ Badge { Text(state.groupsBadge.toString()) } }) { Icon(icon, null) } else Icon(icon, null)
                }, label = { Text(copyText(name)) })
            }
        }
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            ConnectionPauseBanner(model)
            if (model.togetherHubOpen) TogetherHub(model, state) { model.setTogetherHubOpen(false) }
            else if (destination == "Settings") ReplicaSettings(model, state, activity)
            else if (destination == "Calls") CallHistory(model)
            else if (state.active != null) ChatThread(model, state)
            else if (destination == "Groups") GroupsHome(model, state)
            else CollapsingReplicasNavigation(tab, model.updateCounts.state.collectAsState().value.feed, keepExpanded = false, expanded = true, choose = { tab = it }) {
                if (tab == "chats") Box {
                    ConversationList(model, state)
                    InboxEntrance(state.inboxReady, owner)
                }
                if (tab == "feed") PersonalFeed(model, state, activity)
                if (tab == "sms") SmsInbox(model, state, activity)
            }
        }
    }
    // A share from another app, held for the account it came to.
    activity.shareFor(owner)?.let { share -> IncomingShareSheet(share, state, model, activity) { activity.clearShare() } }
    // A business route (a store, a thread, an order) shows over the frame while one is set.
    ConsumerBusinessScreen(model, activity)
    if (model.sparksOpen) SparksWalletScreen(model)
}

/**
 * The chats: a search box with the organisers' chips under it, the rows (pinned first) in the
 * chosen folder whose name holds the query, each swiped as the swipe settings say, and the dialogs
 * those start.
 */
@Composable
private fun ConversationList(model: InboxModel, state: InboxState) {
    val discover = remember { mutableStateOf(false) }
    val join = remember { mutableStateOf<org.json.JSONObject?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var folder by remember { mutableStateOf<org.json.JSONObject?>(null) }
    val results = remember { mutableStateOf(emptyList<org.json.JSONObject>()) }
    val searchRevision = remember { mutableIntStateOf(0) }
    val deleteChat = remember { mutableStateOf<org.json.JSONObject?>(null) }
    val muteChat = remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var pausing by remember { mutableStateOf(false) }
    var contacts by remember { mutableStateOf(false) }
    // Chosen actions and motion come with the swipe-actions extra; without it left archives and right deletes.
    val swipe = if (extraOn(state.extras, "swipe-actions")) extra(state.extras, "swipe-actions") else org.json.JSONObject()
    LaunchedEffect(state.conversations, query, folder, searchRevision.intValue) {
        results.value = orderedConversations(state.conversations).filter { matchesFolder(it, folder) && it.optString("name").contains(query.trim(), ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text(copyText("Search chats")) }, singleLine = true)
            IconButton({ creating = true }) { Icon(PhIcons.regular.add, copyText("New chat")) }
            IconButton({ contacts = true }) { Icon(PhIcons.Default.Contacts, copyText("Contacts")) }
            IconButton({ model.setTogetherHubOpen(true) }) { Icon(PhIcons.regular.checklist, copyText("Together")) }
            // A breather: this phone's connection pauses or resumes from here.
            IconButton({ pausing = true }) { Icon(PhIcons.Regular.Flight, copyText("Pause connection")) }
        }
        InboxExtras(model, state, query, { query = it }, { folder = it })
        if (state.inboxReady && state.conversations.isEmpty()) {
            // A first guide under an empty inbox, until it is closed once on this phone.
            val learned = remember { model.app.getSharedPreferences("replica-learn", android.content.Context.MODE_PRIVATE) }
            val guideKey = LearnCatalog.completionKey(model.app.session.userId, LearnCatalog.lesson("chats"))
            var guideSeen by remember(guideKey) { mutableStateOf(learned.getBoolean(guideKey, false)) }
            if (inboxGuideEligible(model.app.session.userId, state.inboxReady, true, state.offline, guideSeen)) InboxGuide(
                onClose = { guideSeen = true; learned.edit().putBoolean(guideKey, true).apply() },
                onConnect = { creating = true }, onContacts = { contacts = true },
            )
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(copyText("No chats yet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            val list = androidx.compose.foundation.lazy.rememberLazyListState()
            LazyColumn(Modifier.fillMaxSize().replicaNavigationScroll(list), list) {
                items(results.value, key = { it.optString("id") }) { item ->
                    ChatSwipeRow(
                        true, swipe.optString("conversation_left", "archive"), swipe.optString("conversation_right", "delete"), swipe.optString("motion", "spring"),
                        ConversationListSwipeLeft(item, swipe, model, deleteChat, muteChat, results, searchRevision),
                        ConversationListSwipeRight(item, swipe, model, deleteChat, muteChat, results, searchRevision),
                    ) { modifier ->
                        Box(modifier) {
                            // A long press opens the chat's notification choices.
                            ConversationListItem(item, false, state.offline, null, false, ConversationListRowTap(item, model, discover, join), { muteChat.value = item.optString("id") }, model)
                        }
                    }
                }
            }
        }
    }
    deleteChat.value?.let { chat ->
        AlertDialog(
            onDismissRequest = { deleteChat.value = null },
            title = { Text(copyText("Delete this chat?")) },
            text = { Text(copyText("Your chat history is removed. The other person keeps their copy.")) },
            confirmButton = { TextButton({ model.deleteChat(chat.optString("id")); deleteChat.value = null }) { Text(copyText("Delete")) } },
            dismissButton = { TextButton({ deleteChat.value = null }) { Text(copyText("Cancel")) } },
        )
    }
    muteChat.value?.let { id -> ChatMuteSheet(id, model) { muteChat.value = null } }
    if (creating) ConversationListNewChat(model) { creating = false }
    if (pausing) ConnectionPauseSheet(model) { pausing = false }
    if (contacts) NativeContacts(model, androidx.compose.ui.platform.LocalContext.current as MainActivity) { contacts = false }
}
