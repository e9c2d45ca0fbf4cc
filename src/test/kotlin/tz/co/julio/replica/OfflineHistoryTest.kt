/*
 * Exercises the offline history store against a session set up directly on the session object.
 * Cached reads are tied to the signed-in owner and to the client lock, and the outbox of unsent
 * messages has a fixed capacity.
 */
package tz.co.julio.replica

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineHistoryTest {
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    @Before
    fun signIn() {
        // This runs before each test, so every test starts signed in as user 1 with its token.
        StubBackend.device()
        app.session.userId = 1
        app.session.token = "token-one"
    }

    @Test
    fun historyIsReadOnlyByItsOwnerWhileUnlocked() = runBlocking {
        app.history.save("list", json("conversations" to listOf(json("id" to "A1"))))
        assertEquals("A1", app.history.read("list")!!.getJSONArray("conversations").getJSONObject(0).getString("id"))
        app.session.clientLocked = true
        assertNull(app.history.read("list"))
        app.session.clientLocked = false
        app.session.userId = 2
        app.session.token = "token-two"
        // Once user 2 is signed in, user 1's entry stays hidden, even when owner 1 is named
        // explicitly.
        assertNull(app.history.read("list"))
        assertNull(app.history.read("list", 1))
        app.session.userId = 1
        app.session.token = "token-one"
        // clearOwner deletes user 1's entries, so the read stays null even after signing back in.
        app.history.clearOwner(1)
        assertNull(app.history.read("list"))
    }

    @Test
    fun theOutboxHoldsTwoHundredMessages() = runBlocking {
        repeat(200) { app.history.enqueue("C1", "message $it", emptyList(), "client-$it") }
        assertEquals(200, app.history.pending().size)
        // The 201st message is refused with IllegalArgumentException and this message.
        val full = assertThrows(IllegalArgumentException::class.java) { runBlocking { app.history.enqueue("C1", "one more", emptyList(), "client-200") } }
        assertEquals("The offline queue is full. Reconnect before sending more.", full.message)
    }
}
