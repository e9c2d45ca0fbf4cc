/*
 * Decides whether a pushed incoming call should ring, using the call id, owner id and expiry
 * seconds read from the work input. The worker first checks local gates: session state, the id
 * format, the owner match, notification settings and freshness. It then asks the server whether
 * the call is still ringing. After that query it re-checks the session and hints before it shows
 * the alert and tells telecom, retries, or cancels the ringing. While it runs as foreground work,
 * it shows a verifying-call notification.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IncomingPushWorker(
  context: Context,
  parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
  /**
   * Foreground work shows the notification built by Alerts.verifyingCall under notification id
   * 1002.
   */
  override suspend fun getForegroundInfo() = Alerts.verifyingCall(applicationContext).let {
    ForegroundInfo(1002, it)
  }

  override suspend fun doWork(): Result {
    val app = applicationContext as ReplicaApp

    val inboundCallId = inputData.getString("call")
      ?: return Result.failure()
    // A missing owner or expiry reads as 0, so an absent owner only passes when the session user
    // id is also 0.
    val ownerUserId = inputData.getInt("owner", 0)
    val callExpiresAt = inputData.getLong("expires", 0)
    val credential = app.session.token
    if (app.session.connectionPaused || !NotificationPolicy.safeId(inboundCallId) ||
      credential == null ||
      ownerUserId != app.session.userId || !app.session.notifications || !Alerts.allowed(app)
    ) return Result.success()

    val nowSeconds = System.currentTimeMillis() / 1000
    if (!NotificationPolicy.freshCall(callExpiresAt, nowSeconds) ||
      !app.incomingCallHints.permits(ownerUserId, inboundCallId, System.currentTimeMillis() / 1000)
    ) return Result.success()

    val currentlyRinging = withContext(Dispatchers.IO) {
      app.api.ringingState(inboundCallId)
    }
    // The session may have changed while the server was queried; only act if it is still the same.
    if (!app.session.connectionPaused &&
      !isStopped &&
      app.session.token == credential &&
      ownerUserId == app.session.userId
    ) {
      // Hints are checked again because another path may have cancelled this call while the server
      // request was running.
      if (!app.incomingCallHints.permits(ownerUserId, inboundCallId, System.currentTimeMillis() / 1000)) {
        return Result.success()
      }
      if (currentlyRinging == null) {
        app.callAlertDiagnostics.record("incoming-verification-network-unavailable")
        // A null answer retries only on attempts 0 and 1, and only if the expiry is more than 10 s
        // away, e.g. expires at now+30 on attempt 1 retries, while on attempt 2 it gives up.
        return if (runAttemptCount < 2 && callExpiresAt > System.currentTimeMillis() / 1000 + 10) {
          Result.retry()
        } else {
          Result.success()
        }
      }
      if (currentlyRinging && callExpiresAt > System.currentTimeMillis() / 1000) {
        app.callAlertDiagnostics.record("incoming-server-verified")
        Alerts.incoming(app, inboundCallId, callExpiresAt)
        // Freshness and hints are rechecked on the main thread right before handing the call to
        // telecom, since time passed while posting the alert.
        withContext(Dispatchers.Main.immediate) {
          if (!isStopped &&
            NotificationPolicy.freshCall(callExpiresAt, System.currentTimeMillis() / 1000) &&
            app.incomingCallHints.permits(ownerUserId, inboundCallId, System.currentTimeMillis() / 1000)
          ) {
            app.telecom.incomingReady(inboundCallId, callExpiresAt)
          }
        }
      } else {
        app.callAlertDiagnostics.record("incoming-server-ended")
        // When the server says the call is no longer ringing, the hint is cancelled, any ringing
        // service is stopped and the alert is removed.
        app.incomingCallHints.cancel(ownerUserId, inboundCallId, System.currentTimeMillis() / 1000)
        ActiveCallService.cancelRinging(inboundCallId)
        Alerts.clear(app, inboundCallId)
      }
    }
    return Result.success()
  }
}
