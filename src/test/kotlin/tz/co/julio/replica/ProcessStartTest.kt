/*
 * Simulates a new process by calling onCreate again on the test's application, then checks the
 * lock it leaves: with app lock on, a signed-in client comes back locked, and without it the
 * client stays unlocked. It also checks that the message, call and SMS notification channels exist
 * afterwards.
 */
package tz.co.julio.replica

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessStartTest {
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    @Test
    fun aFreshProcessStartsLockedWithItsChannels() {
        // The client is left unlocked first, so the assertion after onCreate can only pass if
        // onCreate locked it.
        app.session.userId = 7
        app.session.appLockEnabled = true
        app.session.clientLocked = false
        // Android creates the app again for a new process.
        app.onCreate()
        assertTrue(app.session.clientLocked)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("replica-messages", "replica-calls", "replica-sms")))
    }

    @Test
    fun withoutAppLockAFreshProcessStartsOpen() {
        app.session.userId = 7
        app.session.clientLocked = false
        app.onCreate()
        assertFalse(app.session.clientLocked)
    }
}
