package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class PushRegistrationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Expedited requests may need this foreground notification while the worker runs.
     */
    override suspend fun getForegroundInfo() = ForegroundInfo(
        1004,
        Alerts.previewProgress(applicationContext),
    )

    /**
     * Skipped runs still report success, so no backoff retry is queued; the periodic repair or a
     * later schedule call runs it again.
     */
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        // Nothing to do while an account switch is in progress, the connection is
        // paused, no session exists or Firebase is not initialised.
        if (app.accountSwitchMutex.isLocked || app.session.connectionPaused || app.session.token == null ||
            FirebaseApp.getApps(app).isEmpty()
        ) return Result.success()
        // Captured once so later checks can tell whether the account changed during a suspending
        // call.
        val bearerToken = app.session.token
        return try {
            val firebase = FirebaseMessaging.getInstance()
            val allowed = app.session.notifications && Alerts.allowed(app)
            // Auto-init follows the same flag, so Firebase does not generate a new token while
            // notifications are off.
            firebase.isAutoInitEnabled = allowed
            if (!allowed) {
                // Notifications are off: clear the server-side token, then the local one.
                app.api.call(
                    "auth/push",
                    "PUT",
                    json("fcm_token" to null, "notifications_enabled" to false),
                    authToken = bearerToken,
                )
                // Skip the local delete if the account changed during the call.
                if (app.session.token == bearerToken) {
                    firebase.deleteToken().await()
                }
                return Result.success()
            }

            // Conditions are rechecked after the suspending token fetch, since the session,
            // settings or stop state may have changed meanwhile.
            val token = firebase.token.await()
            if (app.session.token != bearerToken ||
                !app.session.notifications ||
                !Alerts.allowed(app) ||
                isStopped
            ) return Result.success()
            app.api.call(
                "auth/push",
                "PUT",
                json(
                    "fcm_token" to token,
                    "app_version" to "0.4.74",
                    "notifications_enabled" to true,
                    "notification_previews" to app.session.notificationPreviews,
                ),
                authToken = bearerToken,
            )
            app.callAlertDiagnostics.record("push-registered")
            Result.success()
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of counting as a failure.
            throw cancelled
        } catch (failure: ApiFailure) {
            app.callAlertDiagnostics.record("push-registration-rejected", failure)
            // Authorization and validation rejections are not retried.
            if (failure.status in listOf(401, 403, 422)) Result.failure() else Result.retry()
        } catch (failure: Exception) {
            app.callAlertDiagnostics.record("push-registration-network-error", failure)
            // Other failures are retried up to eight attempts.
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }
}
