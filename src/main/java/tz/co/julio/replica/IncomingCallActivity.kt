/*
 * Shows a full-screen prompt for one incoming call after checking that the session is signed in,
 * belongs to the intended user and is not mid account switch. Decline drops the local alert and
 * telecom entry, posts a decline to the server and closes. Accept first gets past the lock screen,
 * then hands the call id to MainActivity. While shown, the screen polls the ringing state and
 * closes itself when ringing ends or time runs out.
 */
package tz.co.julio.replica

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IncomingCallActivity : ComponentActivity() {
    /**
     * The old id is read before the intent is replaced, so recreate() sees the new extras in
     * onCreate. A repeat delivery for the same call only swaps the intent and keeps the current
     * screen.
     */
    override fun onNewIntent(intent: Intent) { val old = this.intent.getStringExtra("call_id"); super.onNewIntent(intent); this.intent = intent; if (intent.getStringExtra("call_id") != old) recreate() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Call ids are 26 upper-case alphanumeric characters; anything else closes the screen.
        val callId = intent.getStringExtra("call_id")?.takeIf { it.matches(Regex("[A-Z0-9]{26}")) } ?: return finish()
        val app = application as ReplicaApp
        // A missing replica_owner defaults to the current user and passes. An intent for user 9
        // while the session user is 7 closes the screen, as do a signed-out session and a held
        // account-switch lock.
        if (app.session.token == null || intent.getIntExtra("replica_owner", app.session.userId) != app.session.userId || app.accountSwitchMutex.isLocked) return finish()
        // The polling effect below is keyed on callId inside this composition, so it stops with
        // the activity. Only a ringingState of exactly false ends it early; any other result keeps
        // polling until the 90 s deadline passes. With 3 s gaps plus request time, that is roughly
        // thirty checks.
        setContent { MaterialTheme(colorScheme = replicaColors(app.session.dark), typography = appTypography(AppFonts.current)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Column(Modifier.fillMaxSize().systemBarsPadding().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(PhIcons.default.call, null, Modifier.size(76.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(24.dp)); Text("Ciao call", style = MaterialTheme.typography.headlineMedium); Spacer(Modifier.height(12.dp)); Text(copyText("Incoming call"), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(48.dp)); Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    // The alert and telecom entry are dropped before the network call. runCatching
                    // means a failed decline request still closes the screen.
                    FilledIconButton(onClick = {
                        Alerts.clear(this@IncomingCallActivity, callId); app.telecom.cancelIncoming(callId)
                        lifecycleScope.launch { runCatching { app.api.call("calls/incoming/$callId", "POST", json("action" to "decline")) }; finish() }
                    }, Modifier.size(64.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.error)) { Icon(PhIcons.default.callEnd, "Decline") }
                    FilledIconButton(onClick = { unlockAndAnswer(callId) }, Modifier.size(64.dp)) { Icon(PhIcons.default.callAcceptRound, "Accept", Modifier.size(42.dp)) }
                }
            } }
        }
        // Poll every 3 s until the call stops ringing or 90 s have passed, then dismiss.
        LaunchedEffect(callId) { val deadline = System.currentTimeMillis() + 90_000; delay(3_000); while (true) { if (withContext(Dispatchers.IO) { app.api.ringingState(callId) } == false || System.currentTimeMillis() > deadline) { Alerts.clear(this@IncomingCallActivity, callId); app.telecom.cancelIncoming(callId); return@LaunchedEffect finish() }; delay(3_000) } } }
    }
    /**
     * On a locked device the call opens only when dismissal succeeds. A cancelled or failed unlock
     * leaves this screen showing.
     */
    private fun unlockAndAnswer(callId: String) { val manager = getSystemService(KeyguardManager::class.java); if (!manager.isKeyguardLocked) open(callId) else manager.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() { override fun onDismissSucceeded() = open(callId) }) }
    /**
     * SINGLE_TOP lets a MainActivity already at the top of its task receive the call id and owner
     * through onNewIntent instead of a new instance being created.
     */
    private fun open(callId: String) { startActivity(Intent(this, MainActivity::class.java).putExtra("call_id", callId).putExtra("replica_owner", (application as ReplicaApp).session.userId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish() }
}
