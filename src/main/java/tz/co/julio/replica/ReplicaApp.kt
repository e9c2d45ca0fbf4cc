/*
 * Process-wide Application that owns the app's shared services, most built lazily on first access,
 * so build order follows use: reading api builds session first, and reading calls builds api. It
 * also holds shared mutexes, a main-thread supervisor scope, volatile UI flags and a revocation
 * event flow. onCreate loads display settings and relocks a fresh process when app lock is on.
 * clearPrivateData tears down per-owner state across the services, and Coil's singleton image
 * loader is built here over the API's HTTP client.
 */
package tz.co.julio.replica

import android.app.Application
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import tz.co.julio.replica.media.MediaReviewQueue

class ReplicaApp : Application(), ImageLoaderFactory {
    // App-wide pieces, created once per process.
    internal val smsBlocks: SmsBlocks by lazy { SmsBlocks(this, session) }
    internal val mediaReviews = MediaReviewQueue()
    val session: SecureSession by lazy { SecureSession(this) }
    internal val biometricLocks: BiometricLocks by lazy { BiometricLocks(this) }
    internal val feedback: ReplicaFeedback by lazy { ReplicaFeedback(this) }
    internal val miniAlerts = MiniAlerts()
    /**
     * With no replay, events reach only current collectors: up to four can wait in the buffer for
     * slow collectors, and an emission with no collectors is dropped.
     */
    internal val authorizationRevoked =
        MutableSharedFlow<OwnerRevocation>(extraBufferCapacity = MAX_REVOCATION_EVENTS)
    val api: ReplicaApi by lazy { ReplicaApi(session, this) }
    internal val transfers: PreparedTransfers by lazy { PreparedTransfers(this) }
    val calls: CallEngine by lazy { CallEngine(this, api) }
    internal val callDiagnostics: CallDiagnostics by lazy { CallDiagnostics(this) }
    internal val callAlertDiagnostics: CallAlertDiagnostics by lazy { CallAlertDiagnostics(this) }
    internal val incomingCallHints = IncomingCallHints()
    val telecom: NativeTelecom by lazy { NativeTelecom(this) }
    val history: OfflineHistory by lazy { OfflineHistory(this, session) }
    internal val outboxMutex = Mutex()
    internal val syncMutex = Mutex()
    internal val accountSwitchMutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest, and Main.immediate runs
     * inline when already on the main thread.
     */
    internal val accountSwitchScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val drafts: ComposerDrafts by lazy { ComposerDrafts(this) }
    val audio: OfflineAudio by lazy { OfflineAudio(this) }
    val media: OfflineMedia by lazy { OfflineMedia(this) }
    internal val mediaManager: ReplicaMediaManager by lazy { ReplicaMediaManager(this) }
    val updates: AppUpdates by lazy { AppUpdates(this) }
    internal val billing: PlayBilling by lazy { PlayBilling(this) }
    internal val avatars: AvatarCache by lazy { AvatarCache(this) }
    internal val carrierSms: CarrierSms by lazy { CarrierSms(this) }
    internal val smsPrivacy: SmsPrivacy by lazy { SmsPrivacy(this) }

    /**
     * Touching lazy services here creates any that were not yet built, just so they can be
     * cleared.
     */
    suspend fun clearPrivateData() {
        miniAlerts.clear()
        transfers.clearOwner()
        // Read before the session's PIN and identity binding are cleared below, so every per-owner
        // clear gets the same id.
        val owner = session.userId
        mediaManager.cancelRetention()
        mediaManager.playbacks.clear()
        ReplicaSyncWork.cancel(this)
        drafts.clear()
        billing.reset()
        smsPrivacy.lockAll()
        biometricLocks.clearOwner(owner, session.token)
        incomingCallHints.clear()
        callAlertDiagnostics.clear()
        history.clearOwner(owner)
        carrierSms.store.clearOwner(owner)
        session.clearPin()
        session.appLockEnabled = false
        session.discardIdentityBinding()
        audio.clearPlayback()
        media.clearWarm()
        media.clearPlayback()
        avatars.clear()
        // Only plain files directly inside each folder are deleted; subfolders and the folders
        // themselves stay, and a missing folder returns null and is skipped.
        listOf("camera", "voice", "downloads", "status-audio", "status-video").forEach { File(cacheDir, it).listFiles()?.filter { file -> file.isFile }?.forEach { file -> file.delete() } }
        Coil.imageLoader(this).memoryCache?.clear()
    }

    internal class OwnerRevocation(val owner: Int, val fingerprint: String)

    // Process-wide UI state, read and written across threads.
    @Volatile var foreground = false
    @Volatile var activeConversation: String? = null
    @Volatile var activeCallConversation: String? = null

    override fun onCreate() {
        super.onCreate()
        UiLanguages.load(this)
        DeviceComfort.load(this)
        AppFonts.load(this)
        media.clearPlayback()
        audio.clearPlayback()
        // Touched to create feedback at startup.
        feedback
        // With app lock on, a fresh process starts locked.
        if (session.appLockEnabled) session.clientLocked = true
        Alerts.channels(this)
    }

    /**
     * Building the loader touches api, so it creates ReplicaApi and the session if neither exists
     * yet.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .okHttpClient(api.client)
            // Images are kept out of any disk cache.
            .diskCache(null)
            .respectCacheHeaders(true)
            .build()
}

private const val MAX_REVOCATION_EVENTS = 4
