/*
 * Answers carrier MMS deliveries with a warning instead of handling them, and does so only while
 * DefaultSms.active reports true.
 */
package tz.co.julio.replica

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class UnsupportedMmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or any delivery while that check is false, is silently ignored.
        if (DefaultSms.active(context) && intent.action == Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) DefaultSms.warning(context, "MMS needs another app", "Ciao is in SMS-only test mode. Switch your default SMS app in Android settings to receive carrier MMS.")
    }
}
