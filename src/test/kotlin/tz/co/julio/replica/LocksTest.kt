/*
 * Checks the app lock end to end: setting and changing its PIN from Settings, resetting it with
 * the account password, unlocking a locked start with a PIN the phone lacks, and biometric unlock.
 * Each test adds a user to the stub server, signs in to get a session, and may preset its lock
 * flags before launching MainActivity; assertions then compare the session's local PIN check with
 * the lock hash the server stores for the user. Biometric results come from the
 * BiometricPromptStandIn shadow, whose prompting flag tells the test when the app is waiting and
 * whose pass and fail calls answer it.
 */
package tz.co.julio.replica

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tz.co.julio.replica.stubs.device.BiometricPromptStandIn
import tz.co.julio.replica.stubs.server.lockHash

/** The app lock: its PIN from Settings, unlocking with it, and biometric unlock, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricPromptStandIn::class])
class LocksTest {
    /**
     * Runs before the fields below, which read the server and the application.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Captured when the test instance is built, so waitForNotice has an earlier list to compare
     * new notices against.
     */
    private val notices = app.notices()

    /**
     * Each call launches a fresh MainActivity; the biometric test keeps the returned scenario so
     * it can close it.
     */
    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(Intent(app, MainActivity::class.java))

    private fun openLocks() {
        compose.tap("Settings")
        compose.tap("App and chat locks")
    }

    @Test
    fun aPinIsSetUpThenChangedOnlyWithTheCurrentOneOrResetWithTheAccountPassword() {
        val user = state.addUser("Neema Msuya", "neema@locks.example", "+255712346001", "neema-secret-1")
        val session = StubBackend.signedIn(user)
        start()
        openLocks()
        compose.type("New six-digit PIN", "135790")
        compose.type("Confirm PIN", "135790")
        compose.tap("Save app lock")
        compose.waitForNotice(notices, "App lock saved")
        // The session's local check and the server's stored hash both use the same prefixed phrase
        // built from the typed PIN, so a match on both means the phone and the server agree.
        assertTrue(session.appLockEnabled && session.checkPin("Replica-PIN-135790") && user.locks["app"] == state.lockHash("Replica-PIN-135790"))
        // A new PIN needs the current one; a forgotten one is reset with the account password.
        compose.type("Current PIN", "000000")
        compose.type("New six-digit PIN", "246802")
        compose.type("Confirm PIN", "246802")
        compose.tap("Save app lock")
        compose.waitForText("Your current lock does not match.")
        // The first press opens the reset, which asks for the account password.
        compose.tap("Reset app lock")
        compose.type("Password", "not-my-password")
        compose.tap("Reset app lock")
        compose.waitForText("Your account password is not correct.")
        // The field already holds the wrong password, so its text is replaced rather than added
        // to.
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("neema-secret-1")
        compose.tap("Reset app lock")
        // Polled, because the reset completes asynchronously.
        compose.waitFor { session.checkPin("Replica-PIN-246802") }
        assertTrue(user.locks["app"] == state.lockHash("Replica-PIN-246802"))
    }

    @Test
    fun aPhoneWithoutACopyOfThePinAsksTheServerAndKeepsIt() {
        val user = state.addUser("Baraka Lema", "baraka@locks.example", "+255712346002", "baraka-secret-1")
        // The server holds this lock, but the session was given no copy of it, so the phone must
        // ask the server.
        user.locks["app"] = state.lockHash("Replica-PIN-802468")
        val session = StubBackend.signedIn(user)
        session.appLockEnabled = true
        session.clientLocked = true
        start()
        compose.waitForText("Ciao is locked")
        // The node handle is kept and reused for both attempts.
        val pin = compose.onNode(hasSetTextAction() and hasText("PIN"))
        pin.performTextReplacement("111111")
        compose.tap("Unlock")
        compose.waitForText("That lock is not correct.")
        pin.performTextReplacement("802468")
        compose.tap("Unlock")
        // Settings being visible means the lock screen has gone.
        compose.waitForText("Settings")
        // After a correct answer from the server, the phone keeps the PIN and can check it
        // locally.
        assertTrue(!session.clientLocked && session.checkPin("Replica-PIN-802468"))
    }

    @Test
    fun biometricsTurnOnWithTheCurrentPinUnlockTheAppAndTurnOff() {
        val session = StubBackend.signedIn(state.addUser("Saida Mrema", "saida@locks.example", "+255712346003", "saida-secret-1"))
        session.appLockEnabled = true
        // The credential exists only on the phone here; the server user has no lock set.
        session.savePin(BiometricLockPolicy.appPhrase("246810"))
        var screen = start()
        openLocks()
        compose.tap("Set up biometrics")
        compose.type("Current PIN or lock phrase", "111111")
        compose.tap("Confirm")
        // A wrong credential is refused before any biometric prompt is shown.
        compose.waitForText("That does not match your current credential on this phone.")
        // A check the phone refuses leaves biometrics off and says why.
        compose.type("Current PIN or lock phrase", "246810")
        compose.tap("Confirm")
        compose.waitFor { BiometricPromptStandIn.prompting }
        // A lockout error from the prompt leaves biometrics off and shows the prompt's own
        // message.
        BiometricPromptStandIn.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.")
        compose.waitForText("Too many attempts.")
        // The check starts again from the credential field after a failure.
        compose.type("Current PIN or lock phrase", "246810")
        compose.tap("Confirm")
        compose.waitFor { BiometricPromptStandIn.prompting }
        BiometricPromptStandIn.pass()
        compose.waitForText("Enabled on this phone")
        // The next start finds the app locked; a failed check leaves the PIN to use, a passed one unlocks.
        screen.close()
        // Relaunching with clientLocked set makes the app start on its lock screen.
        session.clientLocked = true
        screen = start()
        compose.tap("Unlock with biometrics")
        compose.waitFor { BiometricPromptStandIn.prompting }
        BiometricPromptStandIn.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.")
        // A failed check keeps the app locked and points to the PIN instead.
        compose.waitForText("Biometric verification failed. Try your PIN or lock phrase.")
        compose.tap("Unlock with biometrics")
        compose.waitFor { BiometricPromptStandIn.prompting }
        BiometricPromptStandIn.pass()
        compose.waitFor { !session.clientLocked }
        openLocks()
        compose.tap("Turn off biometrics")
        compose.waitForText("Set up biometrics")
        // The app's biometric store no longer has the app lock enabled.
        assertFalse(app.biometricLocks.enabled(BiometricLockPolicy.APP))
    }
}
