/*
 * Switches the signed-in account, returns to a previously saved one, or starts adding a new one,
 * then restarts the main screen. The switch is guarded by the model's busy flag and the
 * application's switch mutex, and it is refused during any call. The work runs in the
 * application's switch scope. It first validates, then flushes drafts and detaches push, then
 * tears down network, media, calls, notifications and caches. Finally it changes the session while
 * holding the sync and outbox mutexes.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import coil.Coil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

fun MainActivity.changeReplicaAccount(
    model: InboxModel,
    owner: Int? = null,
    cancelAdd: Boolean = false,
) {
    val application = model.app
    // Bails out if a switch is already running. Once this lock is held, every exit path must
    // release it.
    if (model.accountsBusy || !application.accountSwitchMutex.tryLock()) return
    // A call in progress, an incoming call, or a ringing hint blocks the switch. The mutex is
    // unlocked here because no coroutine will run the finally block.
    if (application.calls.state.value.roomId != null ||
        model.state.value.incoming != null ||
        application.incomingCallHints.ringing(application.session.userId, System.currentTimeMillis() / 1000)
    ) {
        application.accountSwitchMutex.unlock()
        model.notice("Finish or decline the call before changing accounts.")
        return
    }
    model.accountsBusy = true
    application.accountSwitchScope.launch {
        var destroyed = false
        try {
            // Only adding a brand-new account needs a live connection and a server that reports
            // the multiple_accounts capability.
            if (owner == null && !cancelAdd) {
                check(hasValidatedNetwork(application) && !application.session.connectionPaused) {
                    "Connect to Ciao before adding another account. Resume the connection if it is paused."
                }
                val health = application.api.call("health", auth = false)
                check(health.optJSONObject("capabilities")?.optBoolean("multiple_accounts") == true) {
                    "Ciao's server needs an update before accounts can be added. Your current account has not been changed."
                }
            }
            // The cached user counts only if it belongs to the current session. It is remembered
            // so that it stays in the saved list after switching.
            val liveUser = model.state.value.user?.takeIf { application.session.cacheBelongsToSession(it.optInt("id")) }
            val currentIdentity = liveUser?.let(application.session::activeAccount)
            currentIdentity?.let(application.session.accounts::remember)
            val switchAll = application.session.accounts.list()
            check(owner == null || switchAll.any { it.owner == owner }) {
                "This account is no longer saved on this phone."
            }
            // Adding is capped at five saved accounts: with five saved, adding fails, while
            // selecting one still works.
            check(owner != null || cancelAdd || switchAll.size < 5) {
                "Remove a saved account before adding another."
            }
            check(!cancelAdd || application.session.accounts.returnOwner() > 0) {
                "Choose a saved account below."
            }
            application.drafts.flush()
            // Push detach is best effort, bounded to 3.5 seconds, and any failure is swallowed.
            if (currentIdentity != null && hasValidatedNetwork(application) && !application.session.connectionPaused) {
                runCatching {
                    withTimeout(3_500) { application.api.detachPush(currentIdentity.credential!!) }
                }
            }
            application.api.client.dispatcher.cancelAll()
            application.mediaManager.cancelRetention()
            application.mediaManager.playbacks.clear()
            application.mediaReviews.cancel()
            model.retireForAccountChange()
            // From here the model is retired, so failures set accountSwitchFailed instead of
            // posting a notice.
            destroyed = true
            PushRegistration.cancel(application)
            ReplicaSyncWork.cancel(application)
            Outbox.cancel(application)
            // Repeated after the background jobs are cancelled, so requests issued in the meantime
            // are cancelled too.
            application.api.client.dispatcher.cancelAll()
            application.calls.leave()
            application.telecom.end()
            application.incomingCallHints.clear()
            application.smsPrivacy.lockAll()
            application.billing.reset()
            application.media.clearWarm()
            application.media.clearPlayback()
            application.audio.clearPlayback()
            Coil.imageLoader(application).memoryCache?.clear()
            NotificationManagerCompat.from(application).cancelAll()
            // The session changes under both mutexes, taken sync first then outbox, so neither
            // sees a half-switched account.
            application.syncMutex.withLock {
                application.outboxMutex.withLock {
                    if (cancelAdd) {
                        check(application.session.accounts.cancelAdd()) { "That session expired. Sign in again." }
                    } else {
                        // Selecting passes the outgoing owner, or 0 when there is none. Without an
                        // owner, adding begins from the current identity.
                        owner?.let { application.session.accounts.select(it, currentIdentity?.owner ?: 0) }
                            ?: application.session.accounts.beginAdd(currentIdentity)
                    }
                    // Applies the app-lock setting only when a user is now signed in.
                    if (application.session.userId > 0) {
                        application.session.setClientLocked(application.session.appLockEnabled)
                    }
                }
            }
            application.drafts.clear()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (destroyed) model.accountSwitchFailed = true
            else model.notice(cause.userMessage())
        } finally {
            // Always clears the busy flag and releases the mutex, whether the switch succeeded or
            // failed.
            model.accountsBusy = false
            application.accountSwitchMutex.unlock()
            // Re-register push for whichever account is active now.
            if (application.session.token != null) PushRegistration.schedule(application, true)
        }
    }
}

/**
 * Relaunches MainActivity in a cleared new task, marked as switched and carrying the failure flag.
 */
fun MainActivity.restartAccountScreen(failed: Boolean = false) {
    clearShare()
    startActivity(
        Intent(this, MainActivity::class.java)
            .putExtra("account_switched", true)
            .putExtra("account_switch_failed", failed)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    finish()
}
