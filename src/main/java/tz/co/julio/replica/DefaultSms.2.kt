/*
 * Tracks whether this app holds the device's default SMS role and can read SMS, lets the user
 * change that, and keeps the device SMS history in step with it. smsHistoryAllowed folds seven
 * conditions into one flag. DefaultSmsPreference keeps its own state for role, SMS read access and
 * contacts permission, and refreshes it from the store's change flow, the system's default-package
 * broadcast and each resume. Its confirmation dialog leads to a role request, whose result
 * triggers setup permissions and a history reload. ObserveSmsHistory watches the SMS provider only
 * between resume and pause, and both composables call the store's refreshDeviceHistory.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Returns true only when every condition holds: owner must be positive and equal to current, and
 * locked must be false. For example, owner 0 and current 0 give false even though they match,
 * while owner 5 and current 5 with the other flags true and locked false give true.
 */
fun smsHistoryAllowed(
    supported: Boolean,
    readPermission: Boolean,
    owner: Int,
    current: Int,
    bound: Boolean,
    token: Boolean,
    locked: Boolean,
): Boolean {
    return supported && readPermission && owner > 0 && owner == current && bound && token && !locked
}

/**
 * Lets the user make this app the default SMS app and grant SMS and contacts access.
 */
@Composable
internal fun DefaultSmsPreference(
    activity: MainActivity,
    model: InboxModel,
    compact: Boolean = false,
) {
    // These values are computed once when first composed, not on every recomposition; the effects
    // and callbacks below are what keep them current.
    var isDefault by remember { mutableStateOf(DefaultSms.active(activity)) }
    var showConfirmation by remember { mutableStateOf(false) }
    var canReadSms by remember { mutableStateOf(DefaultSms.canRead(activity)) }
    var contactsGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    // Rereads only the SMS-read and contacts flags, not the role, and is handed to
    // rememberSmsSetupPermissions as its callback.
    val refreshAccess = {
        canReadSms = DefaultSms.canRead(activity)
        contactsGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }
    val requestDefaultSmsAccess = rememberSmsSetupPermissions(activity, model, refreshAccess)
    // Asks for READ_SMS through the activity's requirePermissions; its callback then rereads the
    // read flag and reloads device history.
    val readExistingMessages = {
        activity.requirePermissions(arrayOf(Manifest.permission.READ_SMS)) {
            canReadSms = DefaultSms.canRead(activity)
            model.app.carrierSms.store.refreshDeviceHistory()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-check the role and permissions whenever the SMS store changes.
    val historyRevision by model.app.carrierSms.store.changes.collectAsStateWithLifecycle()
    // Keyed on the revision, so each new value the store's flow emits reruns this block and
    // rereads all three flags.
    LaunchedEffect(historyRevision) {
        isDefault = DefaultSms.active(activity)
        canReadSms = DefaultSms.canRead(activity)
        contactsGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }

    DisposableEffect(activity) {
        // Only ACTION_DEFAULT_SMS_PACKAGE_CHANGED updates the role and read flags and reloads
        // history; any other intent reaching the receiver is ignored.
        val settingsObserver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED) {
                    isDefault = DefaultSms.active(activity)
                    canReadSms = DefaultSms.canRead(activity)
                    model.app.carrierSms.store.refreshDeviceHistory()
                }
            }
        }
        // The receiver is registered on the activity, and onDispose unregisters it, so it lives
        // exactly as long as this effect; without that the activity would leak it.
        ContextCompat.registerReceiver(
            activity,
            settingsObserver,
            IntentFilter(Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { activity.unregisterReceiver(settingsObserver) }
    }
    // Returning from the settings screens launched below resumes the activity, so this observer
    // picks up role and read-access changes made there and reloads history.
    DisposableEffect(lifecycleOwner) {
        val resumeObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isDefault = DefaultSms.active(activity)
                canReadSms = DefaultSms.canRead(activity)
                model.app.carrierSms.store.refreshDeviceHistory()
            }
        }
        lifecycleOwner.lifecycle.addObserver(resumeObserver)
        onDispose { lifecycleOwner.lifecycle.removeObserver(resumeObserver) }
    }

    // The result code is not used; the role is read back directly, so a cancelled or refused
    // request simply reports that nothing changed.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        isDefault = DefaultSms.active(activity)
        model.notice(
            if (isDefault) {
                "Ciao is your default SMS app. MMS is not supported in this test mode."
            } else {
                "Your default SMS app was not changed."
            },
        )
        // Only after the role is gained are the setup permissions requested and device history
        // reloaded.
        if (isDefault) {
            requestDefaultSmsAccess()
            model.app.carrierSms.store.refreshDeviceHistory()
        }
    }

    // The button disappears once the role is held and is disabled while carrierSms.available()
    // returns false.
    if (!isDefault) {
        OutlinedButton(
            onClick = { showConfirmation = true },
            enabled = model.app.carrierSms.available(),
        ) {
            Text(copyText("Set as default SMS app"))
        }
    }
    if (!compact) {
        Text(
            copyText("SMS-only test mode. Device text messages stay on this phone. MMS is not supported; keep another messaging app installed."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The contacts prompt appears only while holding the role without READ_CONTACTS; "Allow
    // contacts" reuses the same setup-permission request as the role result.
    if (isDefault && !contactsGranted) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                copyText("Allow Contacts to show saved names in SMS notifications."),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = requestDefaultSmsAccess) { Text(copyText("Allow contacts")) }
                TextButton(onClick = {
                    activity.externalFlow {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                        )
                    }
                }) { Text(copyText("Open settings")) }
            }
        }
    }
    // This prompt depends only on read access, so it can show whether or not the role is held.
    if (!canReadSms) {
        Text(
            copyText("Allow SMS access to show your existing phone conversations."),
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = readExistingMessages) { Text(copyText("Allow messages")) }
            TextButton(onClick = {
                activity.externalFlow {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                }
            }) { Text(copyText("Open settings")) }
        }
    }
    // Shown only when the role is held and the full layout is used; it opens the system
    // default-apps settings so the user can hand the role elsewhere.
    if (isDefault && !compact) {
        TextButton(onClick = {
            activity.externalFlow { activity.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) }
        }) { Text(copyText("Choose another app")) }
    }

    // Continue closes the dialog before asking DefaultSms.request for an intent; a null intent
    // produces a notice, otherwise roleLauncher starts it inside externalFlow and handles the
    // result above.
    if (showConfirmation) {
        AlertDialog(
            onDismissRequest = { showConfirmation = false },
            icon = { Icon(Icons.Rounded.Sms, contentDescription = null) },
            title = { Text(copyText("Use Ciao for SMS?")) },
            text = {
                Text(
                    copyText(
                        "Android will ask you to confirm the default SMS role. Only Messages, delivery, read state and resends move to this device; MMS attachments remain in your network's MMS app.",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmation = false
                    val intent = DefaultSms.request(activity)
                    if (intent == null) {
                        model.notice("This device does not support the SMS role.")
                    } else {
                        activity.externalFlow { roleLauncher.launch(intent) }
                    }
                }) { Text(copyText("Continue")) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmation = false }) { Text(copyText("Cancel")) }
            },
        )
    }
}

/**
 * Watches the device SMS provider while the activity is resumed and refreshes the device history
 * when it changes.
 */
@Composable
internal fun ObserveSmsHistory(
    activity: MainActivity,
    model: InboxModel,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val revision by model.app.carrierSms.store.changes.collectAsStateWithLifecycle()
    // Recomputed only when the revision changes; as keys of the effect below, a change in either
    // tears the observer down and rebuilds it.
    val canRead = remember(revision) { DefaultSms.canRead(activity) }
    val active = remember(revision) { DefaultSms.active(activity) }

    DisposableEffect(lifecycleOwner, model, canRead, active) {
        // The main-looper handler runs both onChange and the refresh on the main thread, and
        // sharing it lets removeCallbacks cancel a pending refresh.
        val handler = Handler(Looper.getMainLooper())
        val refresh = Runnable { model.app.carrierSms.store.refreshDeviceHistory() }
        // The flag keeps unregister idempotent and ensures unregisterContentObserver is called
        // only after a registration actually succeeded.
        var registered = false
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Coalesce bursts of provider notifications before re-reading the table.
                handler.removeCallbacks(refresh)
                // For example, notifications at 0, 100 and 200 ms each cancel the pending run, so
                // a single refresh happens at 550 ms.
                handler.postDelayed(refresh, 350L)
            }
        }
        // Also drops any pending debounced refresh, so no reload fires after pause or disposal.
        fun unregister() {
            if (registered) {
                activity.contentResolver.unregisterContentObserver(observer)
                registered = false
            }
            handler.removeCallbacks(refresh)
        }
        // Unregistering first means a repeated ON_RESUME or the initial call never registers
        // twice. Read access is checked live rather than taken from the captured key, and history
        // is reloaded even when registration is skipped or fails.
        fun register() {
            unregister()
            if (DefaultSms.canRead(activity)) {
                try {
                    // Passing true for notifyForDescendants means changes under child URIs of the
                    // SMS table also reach onChange.
                    activity.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
                    registered = true
                } catch (_: SecurityException) {
                    // Registration is skipped when SMS access is no longer granted.
                }
            }
            model.app.carrierSms.store.refreshDeviceHistory()
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> register()
                Lifecycle.Event.ON_PAUSE -> unregister()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // The effect may start after the lifecycle has already reached RESUMED.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) register()
        // Tear-down removes the provider observer and pending refresh before detaching from the
        // lifecycle, so a key change leaves nothing registered.
        onDispose {
            unregister()
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
