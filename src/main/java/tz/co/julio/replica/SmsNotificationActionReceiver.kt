/*
 * Handles the reply and read actions from SMS notifications. After checking the intent's owner and
 * number against the session, an IO coroutine either marks the thread read and clears its
 * notification, or sends the typed reply from a chosen SIM and then does the same clearing.
 * goAsync keeps the broadcast alive until the coroutine calls finish. Authorization is checked
 * again at each step, so a block, lock or sign-out that happens while the work runs stops it.
 */
package tz.co.julio.replica

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf("reply", "read")) return
        val app = context.applicationContext as ReplicaApp
        // A missing owner extra becomes 0, which actionAllowed rejects.
        val owner = intent.getIntExtra("owner", 0)
        val number = intent.getStringExtra("number") ?: return
        if (number.isBlank() || number.length > 64 || !authorized(app, number, owner, intent)) return
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("sms_reply")?.toString()
        // The value is capped at the current time, so read state never runs past now. A missing
        // value stays 0, and clearVisibleRead then does nothing.
        val readThrough = intent.getLongExtra("before", 0L).coerceAtMost(System.currentTimeMillis())
        val pending = goAsync()

        fun clearVisibleRead() {
            if (!authorized(app, number, owner, intent) || readThrough <= 0) return
            app.carrierSms.markRead(owner, number, readThrough)
            val id = ("sms:" + canonicalSmsNumber(context, number)).hashCode()
            val active = context.getSystemService(NotificationManager::class.java)
                .activeNotifications.firstOrNull { it.id == id }
            // The notification is cancelled only if its time is no later than readThrough. For
            // example, a time of 1000 with readThrough 900 keeps it showing.
            if (active != null && SmsNotificationPolicy.mayClear(active.notification.`when`, readThrough))
                NotificationManagerCompat.from(context).cancel(id)
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!authorized(app, number, owner, intent)) return@launch
                if (intent.action != "reply") return@launch clearVisibleRead()
                // A reply needs previews enabled, non-null text that passes validText, and a
                // number that SmsPolicy accepts.
                if (!app.session.notificationPreviews || text == null || !SmsPolicy.validText(text) || SmsPolicy.number(number) == null) return@launch
                val sims = app.carrierSms.sims()
                val fallback = SubscriptionManager.getDefaultSmsSubscriptionId()
                // Prefers the default SMS subscription if it is among the SIMs, otherwise the only
                // SIM. With several SIMs and no match, a warning is shown and nothing is sent.
                val sim = sims.firstOrNull { it.id == fallback } ?: sims.singleOrNull()
                if (sim == null) return@launch DefaultSms.warning(
                    context, "Choose a SIM to reply", "Open this SMS chat in Ciao and choose the SIM to use. Nothing was sent."
                )
                if (!authorized(app, number, owner, intent)) return@launch
                app.carrierSms.send("carrier", number, text, sim, UUID.randomUUID().toString())
                clearVisibleRead()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                DefaultSms.warning(context, "SMS action needs attention", "Open Ciao to check this message before trying again.")
            } finally {
                pending.finish()
            }
        }
    }

    private fun authorized(app: ReplicaApp, number: String, owner: Int, intent: Intent) =
        !app.smsBlocks.blocked(number) && SmsNotificationPolicy.actionAllowed(
            owner, app.session.userId, app.session.token != null,
            app.session.appLockEnabled && app.session.clientLocked,
            app.smsPrivacy.protected_(number), app.session.notificationPreviews,
            intent.action == "reply",
        )
}
