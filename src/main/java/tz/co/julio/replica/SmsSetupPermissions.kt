/*
 * Asks for SMS, contacts and phone-state permissions in one system dialog and gives callers a
 * remembered function that opens it. When the dialog closes, whatever was granted or refused, the
 * callback refreshes device SMS history, runs the caller's callback, then calls
 * requestNotifications.
 */
package tz.co.julio.replica

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

object SmsSetupPermissions {
    const val EXPLANATION = "Contacts is optional and shows saved names in SMS notifications. " +
        "Phone access shows SIM choices. Declining Contacts does not disable SMS."
    fun request(): Array<String> = arrayOf(
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_PHONE_STATE,
    )
}

@Composable
fun rememberSmsSetupPermissions(
    activity: MainActivity,
    model: InboxModel,
    afterResult: () -> Unit = {},
): () -> Unit {
    // Read through state so the launcher callback runs the latest afterResult without registering
    // the launcher again.
    val updateAfter = rememberUpdatedState(afterResult)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        model.app.carrierSms.store.refreshDeviceHistory()
        updateAfter.value()
        activity.requestNotifications()
    }
    // Keyed on activity and launcher, so recompositions keep returning the same function.
    return remember(activity, launcher) {
        { activity.externalFlow { launcher.launch(SmsSetupPermissions.request()) } }
    }
}
