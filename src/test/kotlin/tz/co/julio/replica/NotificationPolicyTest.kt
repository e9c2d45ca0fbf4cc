/*
 * Checks the notification rules as direct calls: which call ids are accepted, how a call's
 * deadline is chosen, when a message notification is suppressed, and how preview text is redacted
 * and cleaned.
 */
package tz.co.julio.replica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationPolicyTest {
    @Test
    fun callIdsMustBeTwentySixCapitals() {
        // Only a 26-character uppercase id passes; lowercase, one character short or null all
        // fail.
        assertTrue(NotificationPolicy.safeId("01HZX3Q4N5P6R7S8T9V0W1X2Y3"))
        assertFalse(NotificationPolicy.safeId("01hzx3q4n5p6r7s8t9v0w1x2y3"))
        assertFalse(NotificationPolicy.safeId("01HZX3Q4N5P6R7S8T9V0W1X2Y"))
        assertFalse(NotificationPolicy.safeId(null))
        assertEquals(1003, NotificationPolicy.callNotificationId(""))
    }

    @Test
    fun callDeadlinePrefersAValidRemainingTime() {
        // A remaining 30 added to now 1000 gives 1030, preferred over the absolute 1200.
        assertEquals(1030L, NotificationPolicy.callDeadline("30", "1200", 1000))
        // A remaining 301 is not used, so the absolute 1200 is returned.
        assertEquals(1200L, NotificationPolicy.callDeadline("301", "1200", 1000))
        // Zero remaining together with an absolute 1301, which is 301 past now, gives 0.
        assertEquals(0L, NotificationPolicy.callDeadline("0", "1301", 1000))
        assertEquals(0L, NotificationPolicy.callDeadline(null, "1000", 1000))
    }

    @Test
    fun messagesHideOnlyInTheOpenConversation() {
        // The notification is hidden only when the first flag is set, both ids match and the last
        // flag is false; each line below changes exactly one of these.
        assertFalse(NotificationPolicy.showMessage(true, "c1", "c1", false))
        assertTrue(NotificationPolicy.showMessage(true, "c1", "c1", true))
        assertTrue(NotificationPolicy.showMessage(true, null, "c1", false))
        assertTrue(NotificationPolicy.showMessage(false, "c1", "c1", false))
    }

    @Test
    fun previewsAreRedactedAndCleaned() {
        // A locked screen or previews turned off both give the generic text.
        assertEquals("New message", NotificationPolicy.messageBody("Hello", previews = true, locked = true))
        assertEquals("New message", NotificationPolicy.messageBody("Hello", previews = false, locked = false))
        // Direction overrides and control characters are removed and the result is trimmed; if
        // nothing is left, the generic text is used.
        assertEquals("Hi there", NotificationPolicy.messageBody(" Hi\u202E there\u0007 ", previews = true, locked = false))
        assertEquals("New message", NotificationPolicy.messageBody("\u2066\u2069", previews = true, locked = false))
        // Bodies are cut to 180 characters.
        assertEquals(180, NotificationPolicy.messageBody("x".repeat(500), previews = true, locked = false).length)
        // On a locked screen, the sender's name is replaced by a fixed title.
        assertEquals("Ciao", NotificationPolicy.senderTitle("Amina", previews = true, locked = true))
        assertEquals("Amina", NotificationPolicy.senderTitle("\u202AAmina\u202C", previews = true, locked = false))
    }
}
