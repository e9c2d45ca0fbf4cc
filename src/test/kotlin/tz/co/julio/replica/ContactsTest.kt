/*
 * Exercises the contacts screen and the screens next to it under Robolectric.
 * ContactsProviderStandIn is registered as the contacts content provider and filled with phone
 * rows, so contact reading and discovery run against it and the StubBackend server. start adds
 * Asha and Baraka to the server, puts Baraka, Mama Ntilie and any extra neighbours on the phone,
 * grants contact access unless told not to, signs Asha in and launches MainActivity. Tests then
 * tap through and check server conversations, discovery counts, started intents or
 * InboxModel.smsDestination.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.device.ContactsProviderStandIn
import tz.co.julio.replica.stubs.server.StubState

/** The phone's contacts: who is on Ciao, a chat, an SMS or an invite to them, your own chat, and people for a group. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    init {
        StubBackend.device()
        // Registers the class under the contacts authority, so the app's ContactsContract queries
        // reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        // phones lives on the class rather than on an instance, so it is emptied here to keep rows
        // from one test out of the next.
        ContactsProviderStandIn.phones.clear()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Set by start; model() reads it, so model may only be called after start.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Signs in Asha, whose phone holds Baraka (on Ciao, with a number unique to the test) and Mama Ntilie (not).
    private fun start(tag: String, allowed: Boolean = true, others: Int = 0): StubState.User {
        // The tag's hash mod 100000, padded to five digits, gives each test numbers of its own, so
        // one test's accounts are never matched by another's contacts. Kotlin's mod, unlike %,
        // never returns a negative value for a negative hash.
        val me = state.addUser("Asha Komba", "asha.$tag@contacts.example", "+2557160${tag.hashCode().mod(100000).toString().padStart(5, '0')}", "asha-secret-1")
        val baraka = state.addUser("Baraka Said", "baraka.$tag@contacts.example", "+2557170${tag.hashCode().mod(100000).toString().padStart(5, '0')}", "baraka-secret-1")
        // Baraka's row carries his server number so discovery can match him; Mama Ntilie's number
        // belongs to no account. Neighbours are numbered from 1000 up, so others = 199 adds rows
        // ending 1000 through 1198.
        ContactsProviderStandIn.phones += listOf("Baraka Said" to baraka.phone, "Mama Ntilie" to "+255718000001") + List(others) { "Neighbour $it" to "+25571900${(1000 + it)}" }
        // Granting before the launch lets the screen read contacts at once; the find test passes
        // false so it can grant later.
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Search chats")
        return me
    }

    private fun openContacts() {
        compose.onNodeWithContentDescription("Contacts").performClick()
        compose.waitForText("Name or phone")
    }

    /**
     * Fetches InboxModel through the activity's ViewModelProvider inside onActivity, so the test
     * reads the same instance the screen uses.
     */
    private fun model(): InboxModel { lateinit var model: InboxModel; scenario.onActivity { model = ViewModelProvider(it)[InboxModel::class.java] }; return model }

    @Test
    fun phoneContactsOnCiaoAreFoundOnceContactAccessIsAllowed() {
        val me = start("find", allowed = false)
        openContacts()
        compose.tap("Find phone contacts")
        // Granting in the shadow alone does not inform the activity. Replaying the last request
        // with a granted result drives the app's result callback, as the system would after its
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForText("1 on Ciao · Show at top")
        compose.waitForText("On Ciao")
        // Both numbers went in one request, and the match is kept for this account.
        assertEquals(listOf(2), me.discoveries.map { it.second })
        val baraka = state.user("baraka.find@contacts.example")!!
        // The stored contacts record, keyed by phone number, holds Baraka's replica id for this
        // account.
        assertEquals(baraka.replicaId, runBlocking { app.history.read("contacts") }!!.getJSONObject(baraka.phone).getString("replica_id"))
    }

    @Test
    fun aContactOnCiaoOpensAChat() {
        val me = start("chat")
        openContacts()
        compose.waitForText("On Ciao")
        compose.tap("Baraka Said")
        compose.tap("Chat")
        compose.waitForComposer()
        val baraka = state.user("baraka.chat@contacts.example")!!
        // Members are compared as sets, so their order does not matter.
        assertTrue(state.conversations.any { it.members.toSet() == setOf(me.id, baraka.id) })
    }

    @Test
    fun aContactIsTextedOrInvited() {
        start("invite")
        openContacts()
        // The phone's small screen shows the first rows: a search finds the rest.
        compose.type("Name or phone", "Mama")
        compose.tap("Mama Ntilie")
        compose.tap("Invite")
        compose.tap("WhatsApp")
        val whatsapp = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        // The WhatsApp link carries the number without its plus sign, followed by the encoded
        // invite text.
        assertTrue(whatsapp.dataString!!.startsWith("https://wa.me/255718000001?text=Chat%20with%20me%20on%20Ciao"))
        compose.tap("Mama Ntilie")
        compose.tap("Invite")
        // SMS also names a tab, so the match is kept inside the dialog.
        compose.onNode(hasText("SMS") and hasAnyAncestor(isDialog())).performClick()
        val sms = shadowOf(app).nextStartedActivity
        // The smsto uri keeps the plus sign, encoded as %2B.
        assertEquals("smsto:%2B255718000001", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith("download/android"))
        // Texting opens the SMS tab with the contact.
        compose.tap("Mama Ntilie")
        compose.tap("Send SMS")
        // The third part is empty, so no message text is prefilled for the SMS.
        compose.waitFor { model().smsDestination == Triple("Mama Ntilie", "+255718000001", "") }
    }

    @Test
    fun anSmsRecipientIsPickedFromThePhonesContacts() {
        start("pick")
        compose.tap("SMS")
        compose.onNodeWithContentDescription("SMS contacts").performClick()
        compose.tap("Mama Ntilie")
        compose.waitFor { model().smsDestination == Triple("Mama Ntilie", "+255718000001", "") }
    }

    @Test
    fun yourOwnChatOpensFromContacts() {
        val me = start("self")
        openContacts()
        compose.tap("Message yourself")
        compose.waitForComposer()
        // A conversation whose only member is the user is that user's own chat.
        assertTrue(state.conversations.any { it.members == listOf(me.id) })
    }

    @Test
    fun aGroupTakesPeopleFromYourConnections() {
        val me = start("group")
        // An untitled two-person chat makes Baraka one of Asha's connections, which the new-chat
        // dialog offers for a group.
        state.addConversation("", listOf(me.email, "baraka.group@contacts.example"))
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.type("Group name (for a group)", "Weekend")
        // Baraka's chat also shows in the list behind the dialog, so both the wait and the tap
        // match only inside the dialog.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Baraka Said") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Baraka Said") and hasAnyAncestor(isDialog())).performClick()
        compose.tap("Start chat")
        compose.waitForComposer()
        val baraka = state.user("baraka.group@contacts.example")!!
        assertTrue(state.conversations.any { it.title == "Weekend" && it.members.toSet() == setOf(me.id, baraka.id) })
    }

    @Test
    fun discoveryPausesPastTheServersLimitAndKeepsWhatItFound() {
        // 199 neighbours plus Baraka and Mama Ntilie make the 201 numbers the later comment
        // counts.
        start("limit", others = 199)
        openContacts()
        compose.waitForText("1 on Ciao · Show at top", 30_000)
        // 201 numbers went; the next 100 pass the 300 a minute the server takes.
        compose.onNodeWithContentDescription("Refresh presence").performClick()
        compose.waitForText("Discovery paused. Try again in a minute.", 30_000)
        // The earlier match is still shown after discovery pauses.
        compose.waitForText("1 on Ciao · Show at top")
    }
}
