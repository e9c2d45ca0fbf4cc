/*
 * Applies SMS_SENT and SMS_DELIVERED results to one part of an outgoing carrier SMS. The intent
 * fields are checked on the main thread, and any delivery PDU is parsed for its status. Then, on
 * one background thread, the stored message for the id and owner is updated and mirrored to the
 * device provider.
 */
package tz.co.julio.replica

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CarrierSmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in listOf("tz.co.julio.replica.SMS_SENT", "tz.co.julio.replica.SMS_DELIVERED")) return
        val id = intent.getStringExtra("id") ?: return
        if (runCatching { UUID.fromString(id) }.isFailure) return
        val owner = intent.getIntExtra("owner", 0)
        val part = intent.getIntExtra("part", -1)
        // Only parts 0 through 9 are tracked; any other part number is dropped.
        if (part !in 0..9) return
        val delivered = intent.action == "tz.co.julio.replica.SMS_DELIVERED"
        val result = resultCode
        // A missing PDU, one over 4096 bytes, or a parse failure leaves the status null, so that
        // part stays WAITING.
        val deliveryStatus = if (delivered) {
            runCatching {
                val pdu = intent.getByteArrayExtra("pdu") ?: return@runCatching null
                if (pdu.size > 4096) return@runCatching null
                val format = intent.getStringExtra("format") ?: SmsMessage.FORMAT_3GPP
                @Suppress("DEPRECATION")
                SmsMessage.createFromPdu(pdu, format)?.status
            }.getOrNull()
        } else null
        val pending = goAsync()
        executor.execute {
            try {
                val app = context.applicationContext as ReplicaApp
                app.carrierSms.store.update(id, owner) { message ->
                    if (message.optString("nonce") != intent.getStringExtra("nonce")) return@update
                    val array = message.getJSONArray(if (delivered) "delivered" else "sent")
                    // Only a part still WAITING changes, so a repeated broadcast cannot overwrite
                    // a SENT or FAILED part.
                    if (part >= array.length() || array.optInt(part) != WAITING) return@update
                    if (!delivered) {
                        // Any result other than RESULT_OK marks the part FAILED and stores a
                        // readable reason.
                        array.put(part, if (result == android.app.Activity.RESULT_OK) SENT else FAILED)
                        if (result != android.app.Activity.RESULT_OK) {
                            val reason = when (result) {
                                SmsManager.RESULT_ERROR_RADIO_OFF -> "Mobile radio is off."
                                SmsManager.RESULT_ERROR_NO_SERVICE -> "No mobile service."
                                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "The device SMS limit was reached."
                                else -> "The carrier could not send this SMS."
                            }
                            message.put("failure", reason)
                        }
                    } else if (deliveryStatus != null) {
                        // Status report: 0..31 completed, 64..255 permanent error.
                        when (deliveryStatus) {
                            in 0..31 -> array.put(part, SENT)
                            in 64..255 -> array.put(part, FAILED)
                        }
                    }
                    // This runs for every update that passes the checks, including delivery
                    // reports that changed nothing.
                    DefaultSms.update(context, message)
                }
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }
    companion object {
        /**
         * These are the per-part states stored in the sent and delivered arrays.
         */
        private const val WAITING = 0
        private const val SENT = 1
        private const val FAILED = 2
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
