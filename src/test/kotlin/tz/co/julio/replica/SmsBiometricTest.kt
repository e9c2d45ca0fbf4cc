/*
 * Opens an SMS chat locked with a phrase and switches its unlocking to biometrics, with
 * BiometricPromptStandIn registered as a Robolectric shadow. The test prepares the SMS provider,
 * the READ_SMS permission, the SMS role, a signed-in user and one inbox row. It sets a lock for
 * the sender and launches MainActivity with an smsto intent. Then it completes biometric setup
 * through the chat's privacy sheet, relocks everything and unlocks through the prompt again.
 */
package tz.co.julio.replica

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tz.co.julio.replica.stubs.device.BiometricPromptStandIn
import tz.co.julio.replica.stubs.device.SmsProviderStandIn

/** A locked SMS chat opened with biometrics, which needs the biometric prompt's stand-in (its own sandbox). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricPromptStandIn::class])
class SmsBiometricTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * This rule launches no activity; the test starts MainActivity itself through ActivityScenario
     * with the intent it needs.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    @Test
    fun aLockedSmsChatOpensWithBiometricsOnceTheyAreSetUpWithItsPhrase() {
        // The provider is created under the "sms" authority, so resolver calls on
        // Telephony.Sms.CONTENT_URI reach it.
        Robolectric.buildContentProvider(SmsProviderStandIn::class.java).create("sms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        StubBackend.signedIn(state.addUser("Rehema Ngowi", "rehema@sms.example", "+255712340001", "sms-secret-1"))
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            // The row is inserted with read set to 1, so it is already read when the chat opens.
            put("address", "+255712000140"); put("body", "Siri ya pili"); put("date", System.currentTimeMillis()); put("type", Telephony.Sms.MESSAGE_TYPE_INBOX); put("read", 1)
        })
        app.smsPrivacy.setLock("+255712000140", "mlango wa bluu")
        // setClass aims the SENDTO intent straight at MainActivity, which opens the chat for that
        // number.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+255712000140")).setClass(app, MainActivity::class.java))
        compose.waitForText("Siri ya pili")
        compose.onNodeWithContentDescription("SMS chat options").performClick()
        compose.tap("SMS appearance & privacy")
        compose.tap("Set up biometrics")
        // The sheet's remove-lock field has the same label; the setup dialog's comes last.
        compose.onAllNodes(hasSetTextAction() and hasText("Current lock phrase")).onLast().performTextInput("mlango wa bluu")
        compose.tap("Confirm")
        // The prompt must be showing before pass() is called, otherwise there is no pending prompt
        // for it to complete.
        compose.waitFor { BiometricPromptStandIn.prompting }
        BiometricPromptStandIn.pass()
        compose.waitForText("Enabled on this phone")
        // Relocking every chat brings back the unlock screen, now offering biometrics.
        app.smsPrivacy.lockAll()
        compose.tap("Unlock with biometrics")
        compose.waitFor { BiometricPromptStandIn.prompting }
        BiometricPromptStandIn.pass()
        // Once the prompt passes, the message body is visible again, which shows the chat was
        // unlocked.
        compose.waitForText("Siri ya pili")
    }
}
