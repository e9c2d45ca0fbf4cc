/*
 * Tests the app session's sealing of strings, byte arrays and streams, its PIN kept per account,
 * and whether cached data still belongs to the current token. Before each test, @Before calls
 * StubBackend.device(). Each test then sets userId and token on the session directly and asserts
 * only on what the session's methods return.
 */
package tz.co.julio.replica

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureSessionTest {
    /**
     * This is a getter, not a stored field, so each use looks the session up again from the
     * application context.
     */
    private val session get() = ApplicationProvider.getApplicationContext<ReplicaApp>().session

    @Before
    fun device() = StubBackend.device()

    @Test
    fun sealedDataOpensAgainAndStreamsMatchTheirVersion() {
        assertEquals("Habari", session.decrypt(session.encrypt("Habari")))
        val media = ByteArray(100_000) { (it % 251).toByte() }
        // The version is the media's SHA-256 digest as 64 lowercase hex characters, two per byte;
        // a byte of 10 becomes "0a".
        val version = MessageDigest.getInstance("SHA-256").digest(media).joinToString("") { "%02x".format(it) }
        // The third argument, 200,000, is above the media's 100,000 bytes, so this call must
        // succeed with the matching version.
        val sealed = ByteArrayOutputStream().also { session.encryptStream(ByteArrayInputStream(media), it, 200_000, version) }.toByteArray()
        assertArrayEquals(media, session.decryptBytes(sealed))
        assertArrayEquals(media, ByteArrayOutputStream().also { session.decryptStream(ByteArrayInputStream(sealed), it) }.toByteArray())
        // A version of 64 zeros has the length of a real digest but does not match this media, and
        // it must raise IOException.
        assertThrows(IOException::class.java) { session.encryptStream(ByteArrayInputStream(media), ByteArrayOutputStream(), 200_000, "0".repeat(64)) }
        // With 99,999 as the third argument, one byte below the media's length, and no version
        // given, the call must also throw IOException.
        assertThrows(IOException::class.java) { session.encryptStream(ByteArrayInputStream(media), ByteArrayOutputStream(), 99_999) }
        // A changed byte fails the authentication tag.
        sealed[20] = (sealed[20] + 1).toByte()
        assertThrows(Exception::class.java) { session.decryptBytes(sealed) }
    }

    @Test
    fun thePinBelongsToItsAccount() {
        session.userId = 1
        session.savePin("Replica-PIN-123456")
        assertTrue(session.checkPin("Replica-PIN-123456"))
        assertFalse(session.checkPin("Replica-PIN-654321"))
        // Only userId changes here, yet the PIN saved under account 1 no longer checks for account
        // 2.
        session.userId = 2
        assertFalse(session.checkPin("Replica-PIN-123456"))
        // Account 1's security is cleared while userId is 2, so the check after switching back
        // shows the PIN was removed for that account.
        session.clearAccountSecurity(1)
        session.userId = 1
        assertFalse(session.checkPin("Replica-PIN-123456"))
    }

    @Test
    fun cachedDataBelongsToTheTokenUntilTheServerRevokesIt() {
        session.userId = 5
        session.token = "first-token"
        assertTrue(session.cacheBelongsToSession(5))
        assertFalse(session.cacheBelongsToSession(4))
        // A revocation naming a different token leaves the cache bound to the session.
        session.markServerRevoked(5, "another-token")
        assertTrue(session.cacheBelongsToSession(5))
        // Only a revocation naming the session's current token for that user unbinds the cache.
        session.markServerRevoked(5, "first-token")
        assertFalse(session.cacheBelongsToSession(5))
        // A new token binds the cache to user 5 again after the revocation.
        session.token = "second-token"
        assertTrue(session.cacheBelongsToSession(5))
        session.discardIdentityBinding()
        assertFalse(session.cacheBelongsToSession(5))
    }
}
