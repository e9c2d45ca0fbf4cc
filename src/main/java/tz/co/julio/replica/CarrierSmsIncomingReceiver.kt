/*
 * Handles incoming carrier SMS broadcasts. The action is checked, the multipart message is joined,
 * and a stable id is derived on the main thread. The rest runs on one background thread under
 * goAsync. Blocked senders are dropped. When the app is the default SMS app, the message is
 * written to the device provider. It is then stored for the signed-in owner and an alert is shown.
 */
package tz.co.julio.replica

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class CarrierSmsIncomingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val defaultSms = DefaultSms.active(context)
        // As the default SMS app only SMS_DELIVER is handled, and otherwise only SMS_RECEIVED, so
        // the receiver acts on exactly one of the two actions.
        val expected = if (defaultSms) Telephony.Sms.Intents.SMS_DELIVER_ACTION
                       else Telephony.Sms.Intents.SMS_RECEIVED_ACTION
        if (intent.action != expected) return
        val app = context.applicationContext as ReplicaApp
        val owner = app.session.userId
        val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent).toList() }
            .getOrDefault(emptyList()).ifEmpty { return }
        // Messages with more than 32 parts, or with parts from different senders, are ignored.
        if (parts.size > 32) return
        val address = parts.first().originatingAddress ?: return
        if (parts.any { it.originatingAddress != address }) return
        val counterpart = canonicalSmsNumber(context, address)
        val body = parts.joinToString("") { it.messageBody.orEmpty() }.take(16000)
        val created = parts.first().timestampMillis
        val subscription = intent.getIntExtra("subscription", -1)
        // A name-based UUID over owner, raw address, timestamp, subscription and body gives the
        // same id whenever these inputs repeat.
        val id = UUID.nameUUIDFromBytes(
            "$owner:$address:$created:$subscription:$body".toByteArray()
        ).toString()
        // goAsync keeps the broadcast alive until pending.finish runs in the finally block on the
        // executor thread.
        val pending = goAsync()
        executor.execute {
            try {
                app.smsBlocks.accept(counterpart) {
                    if (app.smsBlocks.blocked(counterpart)) return@accept
                    val nativeId = if (defaultSms)
                        DefaultSms.write(context, counterpart, body, created, true)
                    else null
                    if (defaultSms && nativeId == null) DefaultSms.warning(
                        context, "SMS storage needs attention",
                        "Open Ciao and check your device storage and SMS permissions."
                    )
                    // With no signed-in owner, the message is kept only in the device provider,
                    // and only when the app is the default. The user is told to sign in.
                    if (owner <= 0 || app.session.token == null) {
                        if (defaultSms) DefaultSms.warning(
                            context, "New SMS",
                            "Sign in to Ciao to view your device messages."
                        )
                        return@accept
                    }
                    // The owner was read on the main thread; if the session now belongs to another
                    // user, nothing is stored.
                    if (app.session.userId != owner || app.session.token == null) return@accept
                    // Checked again after the provider write, so a block added in the meantime
                    // still stops the store and the alert.
                    if (app.smsBlocks.blocked(counterpart)) return@accept
                    val message = JSONObject()
                        .put("id", id).put("number", counterpart).put("body", body)
                        .put("incoming", true).put("read", false)
                        .put("created", created)
                        .put("sent", JSONArray()).put("delivered", JSONArray())
                    if (nativeId != null) message.put("provider_id", nativeId)
                    // A store failure is rethrown only when the provider write gave no id.
                    // Otherwise the device history is refreshed and the alert still runs.
                    try {
                        app.carrierSms.store.insert(owner, "carrier", counterpart, message)
                    } catch (storeError: Exception) {
                        if (nativeId == null) throw storeError
                        app.carrierSms.store.refreshDeviceHistory()
                    }
                    if (app.session.notifications && app.session.userId == owner) {
                        Alerts.sms(context, counterpart, body, created)
                    }
                }
            } catch (error: Exception) {
                // Errors are logged and the user is warned; the pending broadcast is always finished.
                Log.e("CarrierSmsIncoming", "Incoming SMS could not be stored", error)
                runCatching {
                    DefaultSms.warning(
                        context, "SMS storage needs attention",
                        "Open Ciao and check your device storage and SMS permissions."
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * A single thread runs these jobs one at a time, in the order they arrive.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
