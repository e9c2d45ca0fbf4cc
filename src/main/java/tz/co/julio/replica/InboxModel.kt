package tz.co.julio.replica

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The app's state for the screen: who is signed in, the lock, the chat list and the open thread.
 * Each backend answer is applied only while the account that asked is still the signed-in one.
 */
class InboxModel(application: Application) : AndroidViewModel(application) {
    val app = application as ReplicaApp
    val api: ReplicaApi get() = app.api
    val mutable = MutableStateFlow(InboxState(
        dark = app.session.dark, audioProfile = app.session.audioProfile,
        appLockEnabled = app.session.appLockEnabled,
        appLocked = app.session.token != null && app.session.appLockEnabled && app.session.clientLocked,
    ))
    val state: StateFlow<InboxState> = mutable

    /** Set once the model hands over to another account's screen; it then does no background work. */
    var retired = false
    internal val realtime = RealtimeClient(app.api, viewModelScope, { refreshSoon() }) { data ->
        if (data.optBoolean("access_revoked")) failure(ApiFailure(401, data))
        conversationChanged(data)
        viewModelScope.launch { runCatching { handleReactionEvent(data) } }
    }
    // The waiting room's admission loop.
    internal var waiting: Job? = null
    // Locks the app once it has stayed in the background past its grace.
    private var lockTimer: Job? = null
    // Set while a call's room is being created, so repeated taps place one call.
    internal var creatingCall = false
    internal val tools = RoomTools(app, viewModelScope)
    internal var deferredUnlock: (() -> Unit)? = null
    internal var pendingConversation: Pair<String, Int?>? = null
    internal val acknowledged = mutableSetOf<String>()
    internal val failedDrafts = mutableMapOf<String, FailedDraft>()
    internal var threadGeneration = 0
    internal var typingExpiry: Job? = null
    internal val historyWindow = MutableStateFlow(Long.MAX_VALUE to 50)
    internal var historyObserver: Job? = null
    internal var groupChatView: String? = null
    // A delete for everyone waiting out its undo window.
    internal var deleting: Job? = null
    // How many glass action sheets are open.
    var glassOverlays = 0
    internal var refreshPending = false
    internal var running = false
    private var refreshing: Job? = null
    // Until this time (elapsed ms) a trip to a system screen does not lock the app.
    private var graceUntil = 0L

    // Where the screen is asked to go; the screens that show these read them.
    var personalPostToOpen by mutableStateOf<Int?>(null)
        private set
    var extraDestination by mutableStateOf<String?>(null)
    var groupInvite by mutableStateOf<String?>(null)
    var togetherHubOpen by mutableStateOf(false)
    var officialOpen by mutableStateOf(false)
    var businessDestination by mutableStateOf<BusinessDestination?>(null)
    var smsDestination by mutableStateOf<Triple<String, String, String>?>(null)
    // SMS text being forwarded, while the SMS list picks its recipient chat.
    var smsForwardDraft by mutableStateOf<SmsForwardDraft?>(null)
    var smsPreparing by mutableStateOf(false)
    internal var smsPrepareRevision = 0L
    // A group Spark found by voice search, with its group and parent message.
    var sparkToOpen by mutableStateOf<JSONObject?>(null)
    // The Sparks wallet, open over the frame until closeSparks.
    var sparksOpen by mutableStateOf(false)
    var resetLink by mutableStateOf<PasswordResetLink?>(null)
    var googleConfigLoaded by mutableStateOf(false)
        private set
    var googleConfigLoading by mutableStateOf(false)
        private set
    var accountsBusy by mutableStateOf(false)
    var accountSwitchFailed by mutableStateOf(false)
    // The chat's media upload under way and its job, and a selection left to retry.
    internal val attachmentUpload = mutableStateOf<UploadProgress?>(null)
    internal var attachmentUploadJob: Job? = null
    internal val mediaUploadRetry = mutableStateOf<MediaUploadRetry?>(null)
    // The profile or group photo upload under way.
    internal val profileUpload = mutableStateOf<UploadProgress?>(null)
    // The unseen Moments and feed counts behind the feed tab's badge.
    val updateCounts = UpdateCounts(this, viewModelScope)

    // The JVM names keep these apart from the properties' own setters.
    @JvmName("openPersonalPost")
    fun setPersonalPostToOpen(post: Int?) { personalPostToOpen = post }
    fun openExtraDestination(name: String) { extraDestination = name }
    @JvmName("openGroupInvite")
    fun setGroupInvite(token: String) { groupInvite = token }
    @JvmName("openTogetherHub")
    fun setTogetherHubOpen(open: Boolean) { togetherHubOpen = open }
    @JvmName("openOfficial")
    fun setOfficialOpen(open: Boolean) { officialOpen = open }
    @JvmName("openBusiness")
    fun setBusinessDestination(destination: BusinessDestination?) { businessDestination = destination }

    fun openSms(name: String, number: String, body: String = "") {
        smsDestination = Triple(name, number, body)
        openExtraDestination("SMS")
    }

    // Extras unlocked in the wallet apply once it closes.
    fun closeSparks() { sparksOpen = false; refreshExtras() }

    /** Reloads the account's Sparks extras into state.extras. */
    fun refreshExtras() {
        val owner = app.session.userId
        val credential = app.session.token ?: return
        viewModelScope.launch {
            runCatching { api.call("sparks/expression", expectedToken = credential) }
                .onSuccess { if (app.session.userId == owner) installExtras(it) }
        }
    }

    /** Applies a sparks/expression answer: its extras and its Pro gate become the account's, kept for offline use. */
    suspend fun installExtras(data: JSONObject) {
        mutable.update { it.withExpression(data) }
        app.history.save("expression", data)
    }

    // A sparks/expression answer, the server's or the copy kept for offline use, in the screen's state.
    private fun InboxState.withExpression(data: JSONObject) =
        copy(extras = data.optJSONObject("extras") ?: JSONObject(), proRequired = data.optBoolean("pro_required"))

    fun notice(message: String) = mutable.update { it.copy(notice = message) }
    fun clearNotice() = mutable.update { it.copy(notice = null) }

    /** Clears the general error, or only one field's error. */
    fun clearError(field: String? = null) = mutable.update {
        if (field == null) it.copy(error = null, fieldErrors = emptyMap()) else it.copy(fieldErrors = it.fieldErrors - field)
    }

    fun clearField(field: String) = clearError(field)

    /** Clears the form's general and field errors. */
    fun clearAuthFeedback() = clearError()

    fun setError(message: String, field: String? = null) = mutable.update {
        if (field == null) it.copy(error = message) else it.copy(fieldErrors = it.fieldErrors + (field to message))
    }

    /** An access revocation signs out; any other failure shows its message. */
    fun failure(error: Throwable) {
        if (error is CancellationException) return
        if (error is ApiFailure && error.status == 401 && error.details.optBoolean("access_revoked")) {
            viewModelScope.launch { revokeAccess() }
            return
        }
        mutable.update { it.copy(loading = false, error = error.userMessage()) }
    }

    fun connection(ready: Boolean) {
        mutable.update { it.copy(offline = !ready, connection = if (ready) BackendConnection.READY else BackendConnection.OFFLINE) }
        if (ready) refreshSoon()
    }

    /** A system screen (permissions, settings, a browser) may take a minute before the app locks. */
    fun externalGrace() { graceUntil = android.os.SystemClock.elapsedRealtime() + 60_000 }

    fun foreground(active: Boolean) {
        app.foreground = active
        if (active) {
            lockTimer?.cancel()
            lockTimer = null
            if (app.session.token != null && !mutable.value.appLocked) start()
        } else {
            realtime.stop()
            running = false
            if (app.session.token != null && app.session.appLockEnabled) {
                val grace = (graceUntil - android.os.SystemClock.elapsedRealtime()).coerceAtLeast(0)
                lockTimer = viewModelScope.launch { lockInBackgroundAfter(grace) }
            }
        }
    }

    /** The person just proved presence (biometrics): a pending background lock is dropped. */
    fun noteForegroundActivity() {
        lockTimer?.cancel()
        lockTimer = null
    }

    internal fun lockInBackground() {
        if (app.session.token == null || !app.session.appLockEnabled) return
        app.session.clientLocked = true
        app.activeConversation = null
        mutable.update { it.copy(appLocked = true, active = null, thread = null, messages = emptyList()) }
    }

    /** Called once the PIN or biometrics were checked; the chat list comes back. */
    fun unlock() {
        app.session.clientLocked = false
        mutable.update { it.copy(appLocked = false, error = null) }
        start()
        deferredUnlock?.invoke()
        deferredUnlock = null
    }

    fun enablePush(enabled: Boolean) {
        app.session.notifications = enabled
        mutable.update { it.copy(pushReady = enabled) }
        if (enabled && app.session.token != null) PushRegistration.schedule(app, true)
    }

    fun authLink(link: String) {
        val origin = api.origin.toString()
        PasswordResetLink.parse(link, origin)?.let { resetLink = it; return }
        when (AuthLinks.destination(link, origin)) {
            "verified" -> notice("Email verified.")
            "google-complete" -> refreshSoon()
            "verify-link" -> viewModelScope.launch {
                runCatching { api.verifyEmail(link) }.onSuccess { notice("Email verified.") }.onFailure(::failure)
            }
        }
    }

    /** Opens a conversation from a notification or link, once signed in and unlocked. */
    fun destination(conversationId: String, messageId: Int?) {
        if (app.session.token == null || mutable.value.appLocked) {
            pendingConversation = conversationId to messageId
            return
        }
        viewModelScope.launch { runCatching { open(conversationId) }.onFailure(::failure) }
    }

    fun back() {
        historyObserver?.cancel()
        app.activeConversation = null
        // Media staged for this chat's next message is not carried into another chat.
        mutable.update { it.copy(active = null, thread = null, messages = emptyList(), stale = false, attachment = null, album = emptyList()) }
    }

    internal fun cancelAttachmentUpload() {
        attachmentUploadJob?.cancel()
        attachmentUploadJob = null
        attachmentUpload.value = null
        mutable.update { it.copy(attachment = null) }
    }

    internal fun messagesVisible(id: String): Boolean = mutable.value.active == id && !mutable.value.appLocked

    /** Keeps the open thread in step with the local history while it is open. */
    internal fun observeHistory(id: String) {
        historyObserver?.cancel()
        val owner = app.session.userId
        val credential = app.session.token ?: return
        historyObserver = viewModelScope.launch {
            historyWindow.collectLatest { window -> runCatching { observeHistoryThread(this@InboxModel, id, owner, credential, window) } }
        }
    }

    /** A thread request, applied only while the thread is still the open one. */
    internal suspend fun threadRequest(id: String, path: String, method: String = "GET", data: JSONObject? = null): JSONObject {
        val result = api.call(path, method, data)
        if (mutable.value.active != id) throw CancellationException("Thread changed")
        return result
    }

    internal suspend fun refreshRoster(id: String) {
        runCatching { api.call("conversations/$id/members") }.onSuccess { roster ->
            if (mutable.value.active == id) mutable.update { it.copy(thread = it.thread?.let { thread -> JSONObject(thread.toString()).put("members", roster.optJSONArray("members")) }) }
        }
    }

    /** Marks the newest message of the open thread read, once per message. */
    internal suspend fun acknowledge(id: String) {
        val newest = mutable.value.messages.maxOfOrNull { it.optInt("id") }?.takeIf { it > 0 } ?: return
        if (!acknowledged.add("$id:$newest")) return
        runCatching { api.call("conversations/$id/read", "POST", json("message_id" to newest)) }
    }

    // Realtime and a first load start with a signed-in, unlocked account.
    private fun start() {
        running = true
        if (app.foreground) realtime.start()
        viewModelScope.launch { runCatching { restoreTransfers(this@InboxModel) } }
        // The extras kept for offline use show until the server's arrive with the refresh.
        viewModelScope.launch { readCachedExpression(app.session.userId)?.let { cached -> mutable.update { it.withExpression(cached) } } }
        // Play's offers load with the session too, so the Pro gate shows its plan and Restore at once.
        app.billing.foreground()
        refreshSoon()
        pendingConversation?.let { (id, message) -> pendingConversation = null; destination(id, message) }
    }

    fun refreshSoon() {
        refreshPending = true
        if (refreshing?.isActive == true) return
        refreshing = viewModelScope.launch { refreshSoonLoop() }
    }

    /** Loads the signed-in user and the whole chat list, and keeps the list for offline use. */
    suspend fun refresh() {
        val owner = app.session.userId
        val credential = app.session.token ?: return
        if (mutable.value.appLocked) return
        val me = api.call("auth/me", expectedToken = credential).getJSONObject("user")
        val inbox = refreshVerifiedBootstrap(credential).getOrThrow()
        if (app.session.userId != owner || app.session.token != credential) return
        app.history.save("list", inbox, owner)
        // A wallet change refreshes the model: the account's extras are reloaded with it.
        refreshExtras()
        mutable.update {
            it.copy(
                user = me, loading = false, inboxReady = true,
                conversations = orderedConversations(inbox.optJSONArray("conversations")?.objects().orEmpty()),
                unread = inbox.optJSONArray("conversations")?.objects().orEmpty().sumOf { row -> row.optInt("unread") },
            )
        }
    }

    /** The auth paths answer a session ({token, user, expires_at}), a challenge, or field errors. */
    private fun authRequest(path: String, data: JSONObject, done: (JSONObject) -> Unit = ::signIn) {
        mutable.update { it.copy(loading = true, error = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            try {
                val result = api.call(path, "POST", data, authenticated = false)
                mutable.update { it.copy(loading = false) }
                done(result)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiFailure) {
                mutable.update {
                    it.copy(
                        loading = false,
                        verificationRequired = error.details.optBoolean("verification_required"),
                        fieldErrors = fieldErrors(error),
                        error = error.userMessage(),
                    )
                }
            } catch (error: Exception) {
                mutable.update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }

    // The server's field errors: the first message under each field.
    private fun fieldErrors(error: ApiFailure): Map<String, String> = error.details.optJSONObject("errors")?.let { fields ->
        fields.keys().asSequence().associateWith { key -> fields.optJSONArray(key)?.optString(0) ?: fields.optString(key) }
    }.orEmpty()

    private fun device() = arrayOf("device_id" to app.session.deviceId, "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}")

    // A session answer makes the account current; a challenge asks for a code first.
    private fun signIn(result: JSONObject) {
        result.optString("challenge").takeIf { it.isNotBlank() && it != "null" }?.let { challenge ->
            mutable.update { it.copy(challenge = challenge) }
            return
        }
        val token = result.getString("token")
        val user = result.getJSONObject("user")
        val expires = ServerTime.sessionExpiry(result.optLong("expires_at").takeIf { it > 0 }, result.optString("expires_at"), System.currentTimeMillis() / 1000)
        app.session.userId = user.getInt("id")
        app.session.expiresAt = expires
        app.session.token = token
        app.session.clientLocked = false
        mutable.update {
            it.copy(user = user, challenge = null, verificationRequired = false, error = null, fieldErrors = emptyMap(),
                appLocked = false, appLockEnabled = app.session.appLockEnabled)
        }
        start()
    }

    fun login(identifier: String, password: String, code: String = "") {
        val problems = AuthValidation.check("login", "", identifier, "", password, "")
        // The identifier's field is on the first step, so its problem also shows in the error box.
        if (problems.isNotEmpty()) return mutable.update { it.copy(fieldErrors = problems, error = problems["identifier"]) }
        authRequest("auth/login", json("identifier" to identifier.trim(), "password" to password, "mfa_code" to code.ifBlank { null }, *device()))
    }

    fun register(name: String, email: String, code: String, phone: String, password: String, confirmation: String, discoverable: Boolean, sharePhone: Boolean) {
        val full = code + phone.filter(Char::isDigit)
        val problems = AuthValidation.check("register", name, email, full, password, confirmation)
        if (problems.isNotEmpty()) return mutable.update { it.copy(fieldErrors = problems) }
        authRequest("auth/register", json(
            "name" to name.trim(), "email" to email.trim(), "phone" to full, "password" to password,
            "password_confirmation" to confirmation, "discoverable" to discoverable, "share_phone" to sharePhone, *device(),
        ))
    }

    fun verify(code: String) {
        val challenge = mutable.value.challenge ?: return
        authRequest("auth/verify", json("challenge" to challenge, (if (code.trim().length > 8) "recovery_code" else "code") to code.trim(), *device()))
    }

    fun requestLoginVerification(identifier: String, password: String) =
        authRequest("auth/login/verification", json("identifier" to identifier.trim(), "password" to password, *device())) { result ->
            mutable.update { it.copy(challenge = result.optString("challenge").takeIf(String::isNotBlank), verificationRequired = false, notice = "We sent a code to your email.") }
        }

    /** Loads whether this server offers Google sign-in. */
    fun refreshAuthConfig() {
        if (googleConfigLoading) return
        googleConfigLoading = true
        viewModelScope.launch {
            runCatching { api.call("auth/config", authenticated = false) }
                .onSuccess { config -> googleConfigLoaded = true; mutable.update { it.copy(googleEnabled = config.optBoolean("google")) } }
            googleConfigLoading = false
        }
    }

    fun google(activity: MainActivity, browserOnly: Boolean = false) {
        mutable.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                signIn(activity.googleSignIn(api, browserOnly = browserOnly))
                mutable.update { it.copy(loading = false) }
            } catch (error: CancellationException) {
                mutable.update { it.copy(loading = false) }
            } catch (error: Exception) {
                mutable.update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }

    /** Starts a password reset: the form switches to asking for the account's email. */
    fun createReset() = mutable.update { it.copy(error = null, fieldErrors = emptyMap(), challenge = null) }

    fun sendReset(email: String) {
        AuthValidation.check("forgot", "", email, "", "", "").takeIf { it.isNotEmpty() }?.let { problems -> return mutable.update { it.copy(fieldErrors = problems) } }
        authRequest("auth/forgot", json("email" to email.trim())) { notice("If that email has an account, a reset link is on its way.") }
    }

    /** Checks name and email before the phone step; the result goes to done(ok, message). */
    fun checkRegisterIdentity(name: String, email: String, done: (Boolean, String?) -> Unit) {
        AuthValidation.check("register", name, email, "+255700000000", "password", "password").let { problems ->
            problems["name"]?.let { mutable.update { state -> state.copy(fieldErrors = state.fieldErrors + ("name" to it)) }; return done(false, null) }
            problems["email"]?.let { return done(false, it) }
        }
        registerCheck("auth/register/identity", json("name" to name.trim(), "email" to email.trim())) { _, message -> done(message == null, message) }
    }

    /** Checks the phone; status is the server's reading of the number, shown back in its own form. */
    fun checkRegisterContact(email: String, code: String, phone: String, status: (JSONObject?) -> Unit, done: (Boolean, String?) -> Unit) {
        val full = "+" + code + phone.filter(Char::isDigit)
        AuthValidation.check("register", "name", email, full, "password", "password")["phone"]?.let { return done(false, it) }
        registerCheck("auth/register/contact", json("email" to email.trim(), "phone" to full)) { result, message ->
            result?.let(status)
            done(message == null, message)
        }
    }

    // done gets the server's answer, or the message of its refusal.
    private fun registerCheck(path: String, data: JSONObject, done: (JSONObject?, String?) -> Unit) {
        mutable.update { it.copy(loading = true) }
        viewModelScope.launch {
            val (result, message) = try {
                api.call(path, "POST", data, authenticated = false) to null
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiFailure) {
                null to (fieldErrors(error).values.firstOrNull() ?: error.userMessage())
            } catch (error: Exception) {
                null to error.userMessage()
            }
            mutable.update { it.copy(loading = false) }
            done(result, message)
        }
    }

    /** Loads the account's settings (profile, preferences, devices) into state.account. */
    fun settings() {
        val credential = app.session.token ?: return
        viewModelScope.launch {
            runCatching { api.call("settings", expectedToken = credential) }
                .onSuccess { account -> mutable.update { it.copy(account = account) } }
                .onFailure(::failure)
        }
    }

    fun authFields(errors: Map<String, String>) = mutable.update { it.copy(fieldErrors = errors) }

    /**
     * Saves an account change; the server's field errors show under their fields. The answer's user
     * replaces the signed-in one, which closes the sign-up sheets it no longer asks for.
     */
    fun action(path: String, data: JSONObject, refresh: Boolean = false, dismissAuthOnSuccess: Boolean = false) {
        mutable.update { it.copy(loading = true, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            try {
                val result = api.call(path, "POST", data)
                mutable.update { it.copy(loading = false, account = result.optJSONObject("account") ?: it.account, user = result.optJSONObject("user") ?: it.user) }
                if (dismissAuthOnSuccess) clearAuthFeedback()
                if (refresh) refreshSoon()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiFailure) {
                val fields = fieldErrors(error)
                mutable.update { it.copy(loading = false, fieldErrors = fields, error = error.userMessage().takeIf { fields.isEmpty() }) }
            } catch (error: Exception) {
                mutable.update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }

    /** Signs out of this phone: the server forgets the token and local private data is cleared. */
    fun logout() {
        val credential = app.session.token
        viewModelScope.launch {
            credential?.let { runCatching { api.revokeSavedSession(it) } }
            app.calls.leave()
            app.session.token = null
            app.clearPrivateData()
            app.session.userId = 0
            PushRegistration.cancel(app)
            realtime.stop()
            mutable.value = InboxState(dark = app.session.dark, audioProfile = app.session.audioProfile)
        }
    }

    /** The screen is about to be rebuilt for another account: this model stops its work. */
    fun retireForAccountChange() {
        retired = true
        running = false
        waiting?.cancel()
        lockTimer?.cancel()
        historyObserver?.cancel()
        realtime.stop()
    }

    override fun onCleared() {
        realtime.stop()
        super.onCleared()
    }

    internal suspend fun open(id: String, topic: Int? = null, topicTitle: String? = null) {
        if (id.startsWith("business:")) {
            // A suffix that is not a UUID is ignored, but the method still returns.
            id.removePrefix("business:").takeIf { runCatching { UUID.fromString(it) }.isSuccess }
                ?.let { thread -> back(); setBusinessDestination(BusinessDestination(thread = thread)) }
            return
        }
        // Each open() takes a new generation so that later steps can tell whether a newer open()
        // has replaced it.
        threadGeneration += 1
        val generation = threadGeneration
        if (mutable.value.active != id || topic != null) {
            typingExpiry?.cancel()
            mutable.update { it.copy(
                typing = null,
                topicMessages = emptyList(),
                topic = topic,
                topicTitle = topicTitle
            ) }
        }
        if (mutable.value.active != id) {
            cancelAttachmentUpload()
            groupChatView = null
        }
        // Cleared while loading; it is set again only when the app is in the foreground and this
        // thread is visible.
        app.activeConversation = null
        val cached = app.history.read("thread:$id")
        // Open on the newest page of at most 50 messages.
        historyWindow.value = Long.MAX_VALUE to 50
        mutable.update {
            it.copy(
                messages = cached?.optJSONArray("messages")?.objects().orEmpty() + app.history.optimistic(id),
                active = id,
                thread = cached?.optJSONObject("thread"),
                reply = null,
                historyLoading = false,
                historyMore = cached?.optBoolean("has_local_older") == true ||
                    cached?.optJSONObject("thread")?.optBoolean("_history_complete") == false,
                // A failed draft is only restored for the user who wrote it.
                failedDraft = failedDrafts[id]?.takeIf { draft -> draft.user == it.user?.optInt("id") }
            )
        }
        observeHistory(id)
        // When offline with a stored copy, the network is skipped unless the client is locked.
        if (mutable.value.offline && cached != null && !app.session.clientLocked) return
        val detail: JSONObject
        try {
            detail = api.call("conversations/$id")
        }
        catch (failure: java.io.IOException) {
            val missing = app.history.read("thread:$id")
            // The stored copy is used only for plain I/O failures when a stored copy exists and
            // the client is unlocked; API errors are always rethrown.
            if (failure is ApiFailure || missing == null || app.session.clientLocked) {
                // 403, 404 and 423 drop the stored conversation and leave the thread before
                // rethrowing.
                if (failure is ApiFailure && failure.status in listOf(403, 404, 423)) {
                    app.history.forgetConversation(id)
                    back()
                }
                throw failure
            }
            // Fall back to the stored copy of the conversation.
            mutable.update { it.copy(
                thread = missing.optJSONObject("thread"),
                messages = missing.optJSONArray("messages")?.objects().orEmpty() + app.history.optimistic(id),
                stale = true
            ) }
            return
        }
        val page = if (detail.getJSONObject("membership").getString("status") == "active")
            threadRequest(id, "conversations/$id/messages?limit=10")
        else JSONObject()
        val messages = page.optJSONArray("messages")?.objects().orEmpty()
        // Another open() may have started while the requests were suspended; the generation check
        // drops this stale result.
        if (generation != threadGeneration) return
        val active = detail.getJSONObject("membership").getString("status") == "active"
        if (!active) {
            historyObserver?.cancel()
            app.history.forgetConversation(id)
            mutable.update { it.copy(thread = detail, messages = emptyList(), stale = false, historyMore = false) }
            return
        }
        // Carry the stored change cursor and version over to the fresh details.
        cached?.optJSONObject("thread")?.optString("_changes_cursor")
            ?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { detail.put("_changes_cursor", it) }
        detail.put(
            "_changes_version",
            cached?.optJSONObject("thread")?.optLong("_changes_version") ?: 0L
        )
        // History stays complete once stored as complete, even if this page reports more.
        detail.put(
            "_history_complete",
            !page.optBoolean("has_more") || cached?.optJSONObject("thread")
                ?.optBoolean("_history_complete") == true
        )
        // Locked memberships are never written to local history.
        if (detail.optJSONObject("membership")?.optBoolean("locked") != true && messages.isNotEmpty()) {
            app.history.applyPage(
                id,
                detail,
                messages,
                coverage = page.optLong("range_start", messages.minOf { it.optLong("sequence") }) to
                    page.optLong("range_end", messages.maxOf { it.optLong("sequence") })
            )
        }
        // Cached messages older than the fetched page stay in front of it.
        val merged = (cached?.optJSONArray("messages")?.objects().orEmpty()
            .filter { it.optInt("sequence") < (messages.minOfOrNull { message -> message.optInt("sequence") } ?: 0) } + messages)
            .takeLast(50)
        // The user may have switched conversations during the fetch; if so, the result is not
        // applied.
        if (mutable.value.active != id) return
        mutable.update { it.copy(
            thread = detail,
            messages = merged + app.history.optimistic(id),
            stale = false,
            historyMore = page.optBoolean("has_more")
        ) }
        app.activeConversation = if (app.foreground && messagesVisible(id)) id else null
        if (detail.optJSONObject("membership")?.optBoolean("locked") != true) {
            app.history.save("thread:$id", json("thread" to detail, "messages" to JSONArray(merged)))
            refreshRoster(id)
        }
        acknowledge(id)
        Alerts.clear(app, id)
    }
}
