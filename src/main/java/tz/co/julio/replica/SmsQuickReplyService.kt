/*
 * Answers respond-via-message intents by sending a single SMS on an IO coroutine through the app's
 * carrier SMS sender. The reply goes out only when the app is the default SMS app, the sms or
 * smsto number is valid and the text is valid. onStartCommand and each send coroutine share an
 * atomic in-flight count and the newest start id to decide when the service stops. A rejected
 * start stops it only when nothing is in flight, and the last send to finish stops it. Send
 * failures show a warning, while cancellation is rethrown.
 */
package tz.co.julio.replica

import android.app.Service
import android.content.Intent
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SmsQuickReplyService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicInteger()
    /**
     * Volatile because onStartCommand writes it and IO coroutines read it; stopping with the
     * newest id means the last finished send still ends the service after later starts.
     */
    @Volatile private var latestStartId = 0
    override fun onBind(intent: Intent?): Nothing? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        val app = application as ReplicaApp
        val phone = intent?.data?.takeIf {
            it.scheme in listOf("sms", "smsto")
        }?.schemeSpecificPart?.substringBefore('?')?.let(SmsPolicy::number)
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        if (!DefaultSms.active(this) || intent?.action != TelephonyManager.ACTION_RESPOND_VIA_MESSAGE || phone == null || !SmsPolicy.validText(body)) {
            // The service stops only when no replies are in flight, so those keep the service
            // running.
            if (inFlight.get() == 0) stopSelf(startId)
            return START_NOT_STICKY
        }
        // The coroutine's finally stops the service after the last in-flight send attempt, successful or not.
        inFlight.incrementAndGet()
        scope.launch {
            try {
                // Replies are sent only for a signed-in session that the app
                // lock is not currently holding.
                check(app.session.userId > 0 && app.session.token != null &&
                    (!app.session.appLockEnabled || !app.session.clientLocked))
                val sims = app.carrierSms.sims()
                val preferred = SubscriptionManager.getDefaultSmsSubscriptionId()
                // Prefers the default SMS subscription, then a lone SIM; with several SIMs and no
                // default match, the error lands in the warning path.
                val sim = sims.firstOrNull { it.id == preferred } ?: sims.singleOrNull() ?: error("Choose a SIM")
                app.carrierSms.send("carrier", phone, body, sim, UUID.randomUUID().toString())
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                DefaultSms.warning(
                    this@SmsQuickReplyService,
                    "SMS was not sent",
                    "Open Ciao, unlock it and choose a SIM before replying.",
                )
            } finally { if (inFlight.decrementAndGet() == 0) stopSelf(latestStartId) }
        }
        return START_NOT_STICKY
    }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
