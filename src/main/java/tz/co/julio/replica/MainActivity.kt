/*
 * Hosts the Compose screen and turns whatever intent starts or reaches the activity into calls on
 * InboxModel: deep links, shares, SMS requests and notification extras. Once an extra or link is
 * handled it is removed from the intent, so a later lifecycle pass does not act on it again. A
 * default-network callback reports whether the active network is validated, and short bursts of
 * changes are merged into one report. Runtime permissions go through one launcher that stores the
 * action to run afterwards. The activity also sets the lock-screen, wake and keep-screen-on flags
 * for calls.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val model: InboxModel by viewModels()
    private var networkUpdate: Job? = null
    /**
     * Starts as null, so the first network report always gets through the duplicate check in
     * updateNetwork.
     */
    private var networkReady: Boolean? = null
    /**
     * Read inside setContent, so setting it recomposes ReplicaScreen with the new call id.
     */
    private val pendingCall = mutableStateOf<String?>(null)
    internal val pendingShare = mutableStateOf<IncomingShare?>(null)
    // System intents outlive a signed-out account. Bind them to the user that
    // was signed in when the platform delivered them.
    private var shareOwner: Int? = null
    private val networks by lazy { getSystemService(ConnectivityManager::class.java) }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Only the active network's validated state counts; callbacks for other networks are
            // ignored.
            if (network == networks.activeNetwork) updateNetwork(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }

        override fun onLost(network: Network) {
            // Losing a network reports offline only when no active network remains.
            if (networks.activeNetwork == null) updateNetwork(false)
        }
    }
    /**
     * The stored action and video flag are taken and reset before the result is judged, so the
     * next request starts clean. Example: a video request returns {RECORD_AUDIO=true,
     * CAMERA=false}; not every grant is true, but videoOnly is set and the microphone is granted,
     * so the action still runs. An empty result counts as a denial unless the same video exception
     * applies.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val action = permissionAction
        permissionAction = null
        val videoOnly = videoPermissionAction
        videoPermissionAction = false
        // A video call may still go ahead with the microphone alone.
        if ((grants.isEmpty() || !grants.values.all { it }) &&
            (!videoOnly || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        ) {
            model.notice("Permission was not granted. You can enable it in Android app settings.")
        } else action?.invoke()
    }
    /**
     * Holds one pending action only; a second request made before the result arrives replaces the
     * first.
     */
    private var permissionAction: (() -> Unit)? = null
    private var videoPermissionAction = false
    /**
     * Removes the share payload from the current intent as well as the in-memory share, so the
     * same intent yields nothing further.
     */
    internal fun clearShare() {
        pendingShare.value = null
        shareOwner = null
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.clipData = null
    }
    /**
     * A share bound to another user is discarded. Example: a share arrives while signed out (no
     * owner), shareFor(7) binds it to 7, and a later shareFor(9) clears it and returns null. An
     * owner of 0 or less never binds.
     */
    internal fun shareFor(owner: Int): IncomingShare? {
        if (shareOwner != null && shareOwner != owner) {
            clearShare()
            return null
        }
        if (owner > 0 && pendingShare.value != null) shareOwner = owner
        return pendingShare.value
    }
    private fun handleShare(intent: Intent) {
        // If parsing fails, runCatching turns the failure into no share, and any earlier pending
        // share stays as it was.
        runCatching { incomingShare(intent) }.getOrNull()?.let {
            pendingShare.value = it
            val owner = (application as ReplicaApp).session.userId
            // A userId of 0 or less leaves the share unbound until shareFor binds it.
            shareOwner = owner.takeIf { id -> id > 0 }
        }
    }

    private fun updateNetwork(ready: Boolean) {
        // networkReady is updated at once, but the model only hears the last value after 400 ms.
        // Example: false then true within 200 ms cancels the false job, and the model only
        // receives true.
        if (networkReady == ready) return
        networkReady = ready
        networkUpdate?.cancel()
        // Let rapid validation changes settle before reporting the connection state.
        networkUpdate = lifecycleScope.launch {
            delay(400)
            model.connection(ready)
        }
    }

    // Gives the model an external-flow grace before leaving for a system screen.
    fun externalFlow(action: () -> Unit) {
        model.externalGrace()
        action()
    }

    // Runs the action once every requested permission is granted, asking for the missing ones first.
    fun requirePermissions(requested: Array<String>, action: () -> Unit) {
        // Clears the video exception so a plain request cannot inherit the microphone-only
        // allowance.
        videoPermissionAction = false
        // Only permissions not yet granted are requested; if none are missing, the action runs at
        // once.
        val missing = requested.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) action() else {
            permissionAction = action
            externalFlow { permission.launch(missing.toTypedArray()) }
        }
    }

    // Video calls ask for microphone and camera; the microphone alone is enough to continue.
    fun videoCallPermissions(action: () -> Unit) {
        val required = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val missing = required.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) action() else {
            permissionAction = action
            videoPermissionAction = true
            externalFlow { permission.launch(missing.toTypedArray()) }
        }
    }

    // Drops call and conversation extras that were delivered for a different signed-in account.
    private fun discardStaleAccountIntent(intent: Intent) {
        // Intents without an owner extra are left untouched.
        if (!intent.hasExtra("replica_owner")) return
        val owner = intent.getIntExtra("replica_owner", 0)
        if (owner != (application as ReplicaApp).session.userId) {
            intent.removeExtra("call_id")
            intent.removeExtra("conversation")
            intent.removeExtra("message")
            intent.removeExtra("replica_owner")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        discardStaleAccountIntent(intent)
        // Keeps the call id only if it passes NotificationPolicy.safeId; otherwise no call is
        // pending.
        pendingCall.value = intent.getStringExtra("call_id")?.takeIf(NotificationPolicy::safeId)
        // handleAuthLink runs handlePersonalNotification first, and each matched case removes its
        // extras, so no notification opens twice.
        handleAuthLink(intent)
        handleShare(intent)
        handlePersonalNotification(intent)
        // Paired with the unregister in onDestroy.
        networks.registerDefaultNetworkCallback(networkCallback)
        lifecycleScope.launch {
            model.app.calls.state.collect { call ->
                setVolumeControlStream(if (call.roomId != null) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC)
            }
        }
        AppFonts.load(this)
        setContent {
            // The activity itself is passed down so the screen can reach the permission and
            // call-mode helpers.
            ReplicaScreen(model, pendingCall.value, { pendingCall.value = null }, this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        discardStaleAccountIntent(intent)
        // Replacing the intent lets onStart and onResume read the new extras, such as the
        // conversation and sms_number.
        setIntent(intent)
        handleAuthLink(intent)
        handleShare(intent)
        // Also checked in onResume; removing the flag makes sure the update screen opens only
        // once.
        if (intent.getBooleanExtra("replica_update_open", false)) {
            model.app.updates.open()
            intent.removeExtra("replica_update_open")
        }
        pendingCall.value = intent.getStringExtra("call_id")?.takeIf(NotificationPolicy::safeId)
        // Handled here straight away; onStart reads the same intent later but finds the extras
        // already removed.
        consumeConversationIntent(intent)
    }

    private fun consumeConversationIntent(intent: Intent) {
        val conversationId = intent.getStringExtra("conversation") ?: return
        // A missing message or 0 becomes a null message id, so the model opens only the
        // conversation.
        val messageId = intent.getLongExtra("message", 0L).toInt()
        model.destination(conversationId, messageId.takeIf { it > 0 })
        intent.removeExtra("conversation")
        intent.removeExtra("message")
    }

    /**
     * Links are tried in order: business, personal post, group invite, SMS, then authLink. Each handled case
     * clears the data so a recreated activity does not repeat it.
     */
    private fun handleAuthLink(intent: Intent) {
        handlePersonalNotification(intent)
        // A store, product or order link opens its business route, at the start or while the app runs.
        intent.dataString?.let { value ->
            businessLink(value, model.api.origin.toString())?.let {
                model.setBusinessDestination(it)
                intent.data = null
            }
        }
        // A post or invite link returns after it is handled, so together and official extras wait
        // for a later intent.
        intent.dataString?.let { value ->
            personalPostLink(value, model.api.origin.toString())?.let { postId ->
                model.setPersonalPostToOpen(postId)
                model.openExtraDestination("Updates")
                intent.data = null
                return
            }
        }
        intent.dataString?.let { link ->
            groupInviteToken(link, model.api.origin.toString())?.let {
                model.setGroupInvite(it)
                intent.data = null
                return
            }
        }
        // Only SENDTO with an SMS or MMS scheme qualifies. An unusable number shows a notice, and
        // the link and body are cleared either way.
        if (intent.action == Intent.ACTION_SENDTO && intent.data?.scheme in listOf("sms", "smsto", "mms", "mmsto")) {
            SmsPolicy.intentNumber(intent.data?.scheme, intent.data?.schemeSpecificPart)?.let { number ->
                val body = intent.getStringExtra("sms_body") ?: intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                model.openSms(number, number, body)
            } ?: model.notice("Choose one contact with a valid phone number.")
            intent.data = null
            intent.removeExtra("sms_body")
            intent.removeExtra(Intent.EXTRA_TEXT)
            return
        }
        // The hub opens only for the signed-in owner, but the extra is removed whatever the owner.
        if (intent.getIntExtra("together_owner", 0) > 0) {
            if (intent.getIntExtra("together_owner", 0) == model.app.session.userId) model.setTogetherHubOpen(true)
            intent.removeExtra("together_owner")
        }
        if (intent.getBooleanExtra("official_updates", false)) {
            model.setOfficialOpen(true)
            intent.removeExtra("official_updates")
        }
        // Any data no earlier case handled goes to authLink, and the data is cleared afterwards.
        intent.dataString?.let(model::authLink)
        intent.data = null
    }

    private fun handlePersonalNotification(intent: Intent) {
        // If the owner does not match, the extras stay in the intent and nothing opens.
        if (intent.getBooleanExtra("personal_moments", false) &&
            intent.getIntExtra("personal_owner", 0) == model.app.session.userId
        ) {
            val post = intent.getIntExtra("personal_post", 0)
            model.setPersonalPostToOpen(post.takeIf { it > 0 })
            // A post id above 0 opens Updates at that post; otherwise the Inbox opens.
            model.openExtraDestination(if (model.personalPostToOpen != null) "Updates" else "Inbox")
            intent.removeExtra("personal_moments")
            intent.removeExtra("personal_post")
            intent.removeExtra("personal_owner")
        }
    }

    override fun onStart() {
        super.onStart()
        model.foreground(true)
        // The conversation is first consumed here for launch intents, because onCreate does not
        // read it.
        consumeConversationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        UiLanguages.load(this)
        model.app.updates.foreground(true)
        model.app.billing.foreground()
        if (intent.getBooleanExtra("replica_update_open", false)) {
            model.app.updates.open()
            intent.removeExtra("replica_update_open")
        }
        // Push registration is scheduled only when a token exists and notifications are enabled.
        if (model.app.session.token != null && model.app.session.notifications) PushRegistration.schedule(this)
        // A pause or resume the server has not heard of yet (the app stopped first) goes out again.
        ConnectionPauseWork.schedule(this)
        // With no SMS number, the method returns here; every step above it runs on each resume.
        val number = intent.getStringExtra("sms_number") ?: return
        // A missing sms_owner reads as -1. The extras are dropped whether or not the owner
        // matches.
        if (intent.getIntExtra("sms_owner", -1) == model.app.session.userId) {
            model.openSms(number, number)
        }
        intent.removeExtra("sms_number")
        intent.removeExtra("sms_owner")
    }

    override fun onStop() {
        // Once the model is retired, the SMS lock and the background updates are skipped.
        if (!model.retired) {
            model.app.smsPrivacy.lockAll()
            model.app.updates.foreground(false)
            model.foreground(false)
        }
        super.onStop()
    }
    override fun onDestroy() {
        networks.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    fun keepVideoAwake(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun requestNotifications() {
        // Before Android 13, notifications need no runtime permission, so push is enabled
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requirePermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        ) { model.enablePush(true) }
        else model.enablePush(true)
    }
    fun callPermission(action: () -> Unit) =
        requirePermissions(arrayOf(Manifest.permission.RECORD_AUDIO), action)

    // While a call shows, this screen opens over the lock screen and wakes the display.
    fun startNativeCall(call: CallState) {
        // Both flags follow whether the call has a room, so a call without a room turns them off.
        setShowWhenLocked(call.roomId != null)
        setTurnScreenOn(call.roomId != null)
    }

    /**
     * Same as endCallMode.
     */
    fun stopNativeCall() = endCallMode()

    fun endCallMode() {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }

    // Turning the microphone or camera on asks for its permission first.
    fun setNativeCallMicrophone(model: InboxModel, on: Boolean) = if (on) model.micPermission(this) else model.mic()

    fun setNativeCallCamera(model: InboxModel, on: Boolean) = if (on) model.cameraPermission(this) else model.camera()

    /**
     * Suspends until model.route finishes switching the audio endpoint.
     */
    suspend fun setNativeCallAudio(endpoint: androidx.core.telecom.CallEndpointCompat) = model.route(endpoint)
}
