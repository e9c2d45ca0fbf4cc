/*
 * Keeps the app in the foreground while a call is in progress or an incoming call rings. Each
 * start request builds a foreground-type mask and decides whether it may ring. It then posts
 * either a per-call incoming notification or the shared active-call notification. A ringing start
 * stores its id in ringingId and launches the expiry job; cancelRinging reaches the same state
 * through the static instance. If the foreground start is refused, the catch path retries with
 * fewer capture types or reports the service unavailable.
 */
package tz.co.julio.replica

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActiveCallService : Service() {
    /**
     * Runs on the main thread, so the expiry job reads and writes ringingId on the same thread as
     * onStartCommand and cancelRinging.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var expiry: Job? = null
    /**
     * Id of the call now ringing, or null; while set, a ringing request for a different id is
     * dropped.
     */
    private var ringingId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        expiry?.cancel()
        scope.cancel()
        // Clears the static reference only if no newer instance has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The phone-call type exists only from API 34. The microphone and camera types are added
        // from API 30 when the call state or the intent asks for them.
        var mask = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        val app = application as ReplicaApp
        val calls = app.calls.state.value
        if (Build.VERSION.SDK_INT >= 30 && (calls.mic || intent?.getBooleanExtra("microphone", false) == true)) mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (Build.VERSION.SDK_INT >= 30 && (calls.camera || intent?.getBooleanExtra("camera", false) == true)) mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        val incoming = intent?.getStringExtra("call_id")?.takeIf(NotificationPolicy::safeId)
        val expires = intent?.getLongExtra("expires", 0L) ?: 0L
        val isRinging = intent?.getBooleanExtra("ringing", false) == true
        val intentUserId = intent?.getIntExtra("owner", app.session.userId) ?: app.session.userId
        // A ringing request that arrives while a room is active is ignored without entering the
        // foreground.
        if (isRinging && calls.roomId != null) return START_NOT_STICKY
        // Drop the request if this call is already being answered or another call is ringing.
        if (isRinging && incoming != null && (app.telecom.answerPending(incoming) || (ringingId != null && ringingId != incoming))) {
            return START_NOT_STICKY
        }
        // Ring only when no room is active, the intent's user matches the session, the session is
        // signed in with notifications on and not paused, alerts are allowed, and receive returns
        // a positive value.
        val ring = isRinging && calls.roomId == null && incoming != null && intentUserId == app.session.userId &&
            app.session.token != null && app.session.notifications && !app.session.connectionPaused &&
            Alerts.allowed(app) &&
            app.incomingCallHints.receive(intentUserId, incoming, expires, System.currentTimeMillis() / 1000) > 0L
        expiry?.cancel()
        expiry = null
        ringingId = if (ring) incoming else null
        if (isRinging && !ring && calls.roomId == null) {
            // Briefly satisfy the foreground-start requirement, then leave again.
            runCatching {
                // Any failure is swallowed, and stopForeground and stopSelf run either way.
                ServiceCompat.startForeground(
                    this,
                    1002,
                    Alerts.verifyingCall(this),
                    mask
                )
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            // Each ringing call gets its own notification id, while every other start shares 1001,
            // so repeated active starts replace one notification.
            val notificationId = if (ring) NotificationPolicy.callNotificationId(incoming!!) else 1001
            val notification = if (ring) {
                Alerts.incomingNotification(this, incoming!!, expires)
            } else Alerts.active(this)
            ServiceCompat.startForeground(this, notificationId, notification, mask)
            // A non-ringing start stays in the foreground with no timer.
            if (!ring) return START_NOT_STICKY
            app.callAlertDiagnostics.record("incoming-service-ringing")
            // Captured so the alert is cleared later only if the same session token is still
            // present.
            val owner = app.session.token
            expiry = scope.launch {
                // Ring until the call expires, bounded to between 1 and 300 seconds.
                val remainingSeconds = (expires - (System.currentTimeMillis() / 1000)).coerceIn(1L, 300L)
                delay(remainingSeconds * 1000)
                // Do nothing if another call replaced ringingId or a room was joined during the
                // wait.
                if (ringingId == incoming && app.calls.state.value.roomId == null) {
                    if (!app.telecom.answerPending(incoming!!)) {
                        app.incomingCallHints.cancel(intentUserId, incoming, System.currentTimeMillis() / 1000)
                        if (app.session.token == owner) Alerts.clear(app, incoming)
                        ringingId = null
                        ServiceCompat.stopForeground(this@ActiveCallService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            return START_NOT_STICKY
        } catch (exception: Exception) {
            app.callDiagnostics.record("foreground-rejected", exception)
            // A camera start failed during a call, so camera capture is turned off and the start
            // is retried without the camera type, then with only the phone-call type.
            if (calls.roomId != null && intent?.getBooleanExtra("camera", false) == true) {
                app.calls.rejectCameraCapture()
                val fallback = mask and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA.inv()
                try {
                    ServiceCompat.startForeground(this, 1001, Alerts.active(this), fallback)
                    return START_NOT_STICKY
                } catch (fallbackException: Exception) {
                    app.callDiagnostics.record("camera-foreground-fallback", fallbackException)
                    runCatching {
                        ServiceCompat.startForeground(
                            this,
                            1001,
                            Alerts.active(this),
                            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
                        )
                    }
                }
                return START_NOT_STICKY
            }
            // Kotlin parses this as (mask and types) != 0, so it is true when a room is active and
            // the mask includes the microphone or camera type.
            val requestsMediaCapture = calls.roomId != null && mask and
                (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA) != 0
            if (requestsMediaCapture) {
                app.calls.rejectCapture()
                try {
                    ServiceCompat.startForeground(
                        this,
                        1001,
                        Alerts.active(this),
                        if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
                    )
                } catch (_: Exception) {
                    app.calls.serviceUnavailable()
                    stopSelf(startId)
                }
            } else if (ring) {
                app.callAlertDiagnostics.record("incoming-service-foreground-rejected", exception)
                stopSelf(startId)
                Alerts.incoming(app, incoming!!, expires)
            } else {
                app.calls.serviceUnavailable()
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
    }

    companion object {
        @Volatile
        private var instance: ActiveCallService? = null

        /**
         * Safe to call from any thread. The check runs on the main looper and does nothing if no
         * service exists, another id is ringing, a room is active or the call is being answered.
         */
        fun cancelRinging(id: String) {
            Handler(Looper.getMainLooper()).post {
                val service = instance ?: return@post
                val app = service.application as ReplicaApp
                if (service.ringingId == id && app.calls.state.value.roomId == null && !app.telecom.answerPending(id)) {
                    service.expiry?.cancel()
                    service.ringingId = null
                    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    service.stopSelf()
                }
            }
        }
    }
}
