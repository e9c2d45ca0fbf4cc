/*
 * Runs the app's SMS features end to end on a phone prepared by phone(). That helper registers the
 * SMS provider, grants permissions, sets up one SIM and the SMS role, registers the receivers and
 * signs a user in. Tests seed provider rows with row(), open MainActivity, and act through the
 * screens, broadcasts, notification actions or direct calls. They then assert on provider rows,
 * the last multipart send recorded by the subscription-1 SmsManager shadow, active notifications
 * and the collected notices. The private helpers at the end build the raw GSM PDUs that arrive()
 * and the delivery reports carry.
 */
package tz.co.julio.replica

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.os.Bundle
import android.app.RemoteInput
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import tz.co.julio.replica.stubs.device.SmsProviderStandIn
import tz.co.julio.replica.stubs.server.StubState

/** The SMS jobs, from the app's start or the broadcast Android delivers, on the phone's SMS provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Collecting starts while the test instance is constructed, so every notice shown later in the
     * test is kept for waitForNotice.
     */
    private val notices = app.notices()
    private val sms = Telephony.Sms.CONTENT_URI

    // A phone with one SIM, this app as its SMS app, and the SMS permissions granted.
    private fun phone(me: String, default: Boolean = true): StubState.User {
        // Every test calls this first, because row() and rows() only reach a provider once it is
        // registered under the "sms" authority.
        Robolectric.buildContentProvider(SmsProviderStandIn::class.java).create("sms")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // With default set to false, the SMS role is left unheld, which is the starting point the
        // default-app test needs.
        if (default) shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // Subscription 1, in slot 0, is the only active SIM, and it is also made the default SMS
        // subscription; an SmsSim with id 2 is therefore refused as gone.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Halotel").buildSubscriptionInfo()))
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        // Robolectric doesn't register the manifest's receivers: they are registered as the manifest declares them.
        app.registerReceiver(CarrierSmsStatusReceiver(), IntentFilter(CarrierSms.ACTION_SENT).apply { addAction(CarrierSms.ACTION_DELIVERED); addDataScheme("replica-sms") }, Context.RECEIVER_NOT_EXPORTED)
        app.registerReceiver(CarrierSmsIncomingReceiver(), IntentFilter(Telephony.Sms.Intents.SMS_DELIVER_ACTION).apply { addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) }, Context.RECEIVER_EXPORTED)
        app.registerReceiver(UnsupportedMmsReceiver(), IntentFilter(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION, "application/vnd.wap.mms-message"), Context.RECEIVER_EXPORTED)
        app.registerReceiver(SmsNotificationActionReceiver(), IntentFilter("reply").apply { addAction("read") }, Context.RECEIVER_NOT_EXPORTED)
        return state.addUser(me, "${me.lowercase().replace(' ', '.')}.${state.users.size}@sms.example", "+255712340000", "sms-secret-1").also { StubBackend.signedIn(it) }
    }

    /**
     * The date is now minus ago, so a smaller ago means a newer row. The new row's id is taken
     * from the last segment of the returned URI.
     */
    private fun row(address: String, body: String, ago: Long, type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX, read: Int = 0) =
        app.contentResolver.insert(sms, ContentValues().apply {
            put("address", address); put("body", body); put("date", System.currentTimeMillis() - ago); put("type", type); put("read", read)
        })!!.lastPathSegment!!.toLong()

    /**
     * Each row comes back as [body, type, status, read] in _id order, so tests index them, for
     * example it[3] for read.
     */
    private fun rows(address: String) = app.contentResolver.query(sms, arrayOf("body", "type", "status", "read"), "address=?", arrayOf(address), "_id")!!.use {
        buildList { while (it.moveToNext()) add(listOf(it.getString(0), it.getInt(1), it.getInt(2), it.getInt(3))) }
    }

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * This waits up to ten seconds until no node contains the text, matching substrings as well.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun smsTo(number: String) = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).setClass(app, MainActivity::class.java)

    private fun composer() = compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("SMS")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With confirm set to false, the helper stops after pressing Send, for texts the app refuses
     * before asking for confirmation.
     */
    private fun send(text: String, confirm: Boolean = true) {
        composer()
        compose.type("SMS", text)
        compose.onNodeWithContentDescription("Send SMS").performClick()
        if (!confirm) return
        compose.waitForText("Send SMS?")
        compose.tap("Send")
    }

    /**
     * The shadow of the subscription-1 manager records the last multipart send the app made.
     */
    private fun manager() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    @Test
    fun theSmsTabShowsThePhonesChatsWithoutBlockedOnesAndOpeningOneMarksItRead() {
        phone("Amani Juma")
        row("+255712000001", "Habari ya asubuhi", 60_000)
        row("+255712000001", "Uko wapi?", 30_000)
        row("+255712000002", "Mkutano saa nane", 20_000, read = 1)
        // This sender is blocked before the app opens, so its row must not appear in the list.
        row("+255712000003", "Win a prize now", 10_000)
        app.smsBlocks.setBlocked("+255712000003", true)
        open()
        compose.tap("SMS")
        compose.waitForText("Mkutano saa nane")
        compose.waitForText("Uko wapi?")
        assertTrue(compose.onAllNodes(hasText("Win a prize now")).fetchSemanticsNodes().isEmpty())
        // The badge shows 2, the two unread rows from +255712000001; the other sender's row was
        // inserted already read.
        compose.onNodeWithText("2").assertExists()
        compose.tap("+255712000001")
        compose.waitForText("Habari ya asubuhi")
        // Opening the chat must set read to 1 on every provider row for that number.
        compose.waitFor { rows("+255712000001").all { it[3] == 1 } }
    }

    @Test
    fun anSmsIsSentAfterItsConfirmationAndItsBubbleShowsTheCarriersReports() {
        phone("Baraka Mussa")
        open(smsTo("+255712000010"))
        send("Tuonane kesho")
        compose.waitFor { manager().lastSentMultipartTextMessageParams != null }
        val sent = manager().lastSentMultipartTextMessageParams
        assertEquals("+255712000010", sent.destinationAddress)
        assertEquals(listOf("Tuonane kesho"), sent.parts)
        // The bubble shows its sending state before any radio report arrives.
        compose.waitFor { compose.onAllNodes(hasContentDescription("Sending through SIM")).fetchSemanticsNodes().isNotEmpty() }
        // The radio reports the part sent, then the network's status report says delivered.
        sent.sentIntents[0].send(app, Activity.RESULT_OK, null)
        compose.waitFor { compose.onAllNodes(hasContentDescription("Sent, delivery unconfirmed")).fetchSemanticsNodes().isNotEmpty() }
        // The delivery report is a 3GPP status-report PDU addressed to the same number as the
        // send.
        sent.deliveryIntents[0].send(app, Activity.RESULT_OK, Intent().putExtra("pdu", statusReport("+255712000010")).putExtra("format", "3gpp"))
        compose.waitFor { compose.onAllNodes(hasContentDescription("Carrier confirmed delivery")).fetchSemanticsNodes().isNotEmpty() }
        // The one stored row has the sent type, the complete status and read set to 1.
        assertEquals(listOf("Tuonane kesho", Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.STATUS_COMPLETE, 1), rows("+255712000010").single())
    }

    private fun notification(id: Int) = app.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == id }?.notification

    /**
     * One PDU built by deliver() is broadcast with the 3gpp format and reaches the incoming
     * receiver registered in phone().
     */
    private fun arrive(from: String, text: String) =
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", arrayOf<Any>(deliver(from, text))).putExtra("format", "3gpp"))

    private fun holdRow(text: String) {
        compose.waitForText(text)
        // A long press selects the row and opens its actions.
        compose.onNodeWithText(text).performTouchInput { longClick() }
    }

    @Test
    fun anArrivingSmsIsKeptOnThePhoneAndNotified() {
        phone("Chausiku Ali")
        open()
        arrive("+255712000020", "Nimefika salama")
        compose.waitFor { rows("+255712000020").isNotEmpty() }
        // The incoming message is stored unread, with the sent type set to inbox and the status
        // pending.
        assertEquals(listOf("Nimefika salama", Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.STATUS_PENDING, 0), rows("+255712000020").single())
        // The notification id is the hash code of "sms:" followed by the number; other tests use
        // the same formula.
        compose.waitFor { notification("sms:+255712000020".hashCode()) != null }
        compose.tap("SMS")
        compose.waitForText("Nimefika salama")
    }

    @Test
    fun anMmsShowsThatItNeedsAnotherApp() {
        phone("Daudi Kimaro")
        open()
        app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message"))
        // An MMS push must produce notification 7113 with this title.
        compose.waitFor { shadowOf(notification(7113)).contentTitle == "MMS needs another app" }
    }

    @Test
    fun aCallIsAnsweredWithAQuickReply() {
        phone("Esther Mollel")
        // The quick-reply service is created and started directly, before any activity opens, and
        // the test waits for its send.
        Robolectric.buildService(SmsQuickReplyService::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+255712000030")).putExtra(Intent.EXTRA_TEXT, "Nitakupigia baadaye")).create().startCommand(0, 1)
        open()
        compose.waitFor { manager().lastSentMultipartTextMessageParams?.parts == listOf("Nitakupigia baadaye") }
        compose.waitFor { rows("+255712000030").singleOrNull()?.first() == "Nitakupigia baadaye" }
    }

    @Test
    fun theNotificationRepliesAndMarksRead() {
        phone("Faraja Nnko")
        app.session.notificationPreviews = true
        open()
        arrive("+255712000040", "Umefika?")
        val id = "sms:+255712000040".hashCode()
        compose.waitFor { notification(id) != null }
        // The actions are taken by position: the first marks the message read and the second
        // replies.
        val (read, reply) = notification(id)!!.actions.let { it[0] to it[1] }
        // The reply text is put under the key "sms_reply" in the results of the action's own
        // remote inputs.
        val answer = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence("sms_reply", "Ndiyo, nimefika") }) }
        reply.actionIntent.send(app, 0, answer)
        compose.waitFor { manager().lastSentMultipartTextMessageParams?.parts == listOf("Ndiyo, nimefika") }
        read.actionIntent.send()
        // Marking as read must set the row's read flag and also remove the notification.
        compose.waitFor { rows("+255712000040").first()[3] == 1 && notification(id) == null }
    }

    @Test
    fun aMessageAndThenTheWholeConversationAreDeleted() {
        phone("Gift Laizer")
        row("+255712000050", "Kwanza", 20_000, read = 1)
        row("+255712000050", "Pili", 10_000, read = 1)
        open(smsTo("+255712000050"))
        compose.waitForText("Kwanza")
        holdRow("Pili")
        compose.tap("Delete")
        compose.waitForText("Delete SMS?")
        // The selection's bar shows Delete too; the dialog's comes last.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        // Only the deleted message is gone; the earlier one stays.
        compose.waitFor { rows("+255712000050").map { it[0] } == listOf("Kwanza") }
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the list, the chat's row is held to reach the conversation actions.
        holdRow("+255712000050")
        compose.tap("Delete conversation")
        // This second Delete confirms removing every row for the number.
        compose.tap("Delete")
        compose.waitFor { rows("+255712000050").isEmpty() }
        gone("+255712000050")
    }

    @Test
    fun aSenderIsBlockedListedAndUnblocked() {
        phone("Hadija Said")
        row("+255712000060", "Ofa kubwa leo", 10_000)
        open()
        compose.tap("SMS")
        holdRow("+255712000060")
        compose.tap("Block SMS contact")
        compose.tap("Block SMS")
        gone("Ofa kubwa leo")
        compose.onNodeWithContentDescription("Blocked SMS contacts").performClick()
        compose.tap("+255712000060")
        compose.tap("Unblock")
        compose.waitForText("No blocked SMS contacts.")
        // Unblocking clears the block in smsBlocks as well as on the screen.
        assertTrue(!app.smsBlocks.blocked("+255712000060"))
    }

    @Test
    fun aSenderIsReported() {
        phone("Imani Kessy")
        row("+255712000070", "Tuma pesa sasa", 10_000)
        open()
        compose.tap("SMS")
        holdRow("+255712000070")
        compose.tap("Report SMS sender")
        compose.type("Reason", "Asks for money")
        compose.tap("I agree to share this sender for review")
        compose.tap("Submit report")
        compose.waitForNotice(notices, "Report submitted. Thank you.")
        // The report reaches the server state with the sender's number as its subject.
        assertTrue(state.reports.any { it.optString("subject_type") == "sms_sender" && it.optString("subject_id") == "+255712000070" })
    }

    @Test
    fun aLockedChatHidesUntilItsPhraseUnlocksIt() {
        phone("Juma Nassoro")
        row("+255712000080", "Siri yetu", 10_000)
        open(smsTo("+255712000080"))
        compose.waitForText("Siri yetu")
        compose.onNodeWithContentDescription("SMS chat options").performClick()
        compose.tap("SMS appearance & privacy")
        compose.type("New lock phrase", "mlango wa bluu")
        compose.type("Confirm lock phrase", "mlango wa bluu")
        compose.tap("Set lock")
        // Ciao locks every chat again when it goes to the background.
        app.smsPrivacy.lockAll()
        compose.waitForText("Unlock this chat")
        gone("Siri yetu")
        compose.type("Lock phrase", "mlango mwekundu")
        compose.tap("Unlock")
        // A wrong phrase leaves the chat locked and shows a refusal.
        compose.waitForText("Phrase not accepted")
        // The text is replaced, not appended, so the field holds only the right phrase.
        compose.onNode(hasSetTextAction() and hasText("Lock phrase")).performTextReplacement("mlango wa bluu")
        compose.tap("Unlock")
        compose.waitForText("Siri yetu")
    }

    @Test
    fun anSmsIsForwardedIntoAnotherSmsChatsDraft() {
        phone("Kassim Mrema")
        row("+255712000091", "Namba ya akaunti ni 12345", 20_000)
        row("+255712000092", "Habari", 10_000)
        open(smsTo("+255712000091"))
        compose.waitForText("Namba ya akaunti")
        holdRow("Namba ya akaunti ni 12345")
        compose.tap("Forward")
        compose.waitForText("Choose an SMS chat to forward to")
        compose.tap("+255712000092")
        // The forwarded body must appear as the text of the other chat's composer.
        compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Namba ya akaunti ni 12345")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSendersProfileCountsTheirSms() {
        phone("Lulu Swai")
        row("+255712000100", "Moja", 30_000)
        row("+255712000100", "Mbili", 20_000)
        row("+255712000101", "Tatu", 10_000)
        open(smsTo("+255712000100"))
        compose.waitForText("Mbili")
        // The first node showing the number is clicked, which opens the sender's profile.
        compose.onAllNodes(hasText("+255712000100"))[0].performClick()
        // Only the two rows from +255712000100 are counted; the third row came from another
        // number.
        compose.waitForText("2 SMS on this phone")
    }

    @Test
    fun ciaoBecomesTheDefaultSmsApp() {
        phone("Mwanaidi Omari", default = false)
        // The role can be requested but is not held, so the app offers to become the default.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        val screen = open()
        compose.tap("SMS")
        compose.tap("Set as default SMS app")
        compose.tap("Continue")
        // Android asks; the person agrees.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // The activity receives RESULT_OK for the role request it started for a result.
        screen.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) } }
        compose.waitForNotice(notices, "Ciao is your default SMS app.")
        gone("Set as default SMS app")
        // Then it asks for the SMS permissions the role needs.
        screen.onActivity { assertTrue(Manifest.permission.SEND_SMS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
    }

    @Test
    fun aSendIsRefusedOverTenPartsForABlockedOrLockedChatAGoneSimOrNoNumber() {
        phone("Neema Kileo")
        open(smsTo("+255712000110"))
        // "ŵ" is outside the GSM 7-bit alphabet, so each multipart segment holds at most 67
        // characters, and 700 of them need 11 parts.
        send("ŵ".repeat(700), confirm = false)
        compose.waitForText("Keep SMS to 10 parts or fewer.")
        // This calls carrierSms.send directly and returns the refusal's message, or null when
        // nothing is thrown.
        fun refusal(number: String, sim: SmsSim = SmsSim(1, "SIM 1")) =
            runCatching { runBlocking { app.carrierSms.send("carrier", number, "Habari", sim, UUID.randomUUID().toString()) } }.exceptionOrNull()?.message
        app.smsBlocks.setBlocked("+255712000111", true)
        assertEquals("Unblock this SMS contact before sending.", refusal("+255712000111"))
        app.smsPrivacy.setLock("+255712000112", "mlango wa bluu")
        app.smsPrivacy.lockAll()
        assertEquals("Unlock this SMS chat before sending.", refusal("+255712000112"))
        assertEquals("This SIM is no longer available. Choose a SIM again.", refusal("+255712000113", SmsSim(2, "SIM 2")))
        // A name made of letters is not a phone number, so the send is refused.
        assertEquals("Open a contact with a valid phone number.", refusal("MPESA"))
        // None of the refusals, and not the 700-character text either, reached the SmsManager.
        assertNull(manager().lastSentMultipartTextMessageParams)
    }

    @Test
    fun aRadioFailureShowsOnTheBubbleAndABlockedSendersSmsIsDropped() {
        phone("Omari Kombo")
        open(smsTo("+255712000120"))
        send("Upo?")
        compose.waitFor { manager().lastSentMultipartTextMessageParams != null }
        // The first part's sent report carries the radio-off error.
        manager().lastSentMultipartTextMessageParams.sentIntents[0].send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null)
        compose.waitForText("Mobile radio is off.")
        // After that failure, the provider row's type becomes failed.
        compose.waitFor { rows("+255712000120").single()[1] == Telephony.Sms.MESSAGE_TYPE_FAILED }
        app.smsBlocks.setBlocked("+255712000121", true)
        arrive("+255712000121", "Ujumbe")
        arrive("+255712000122", "Karibu")
        // One receiver thread takes them in turn: once the second is in, the first was dropped.
        compose.waitFor { rows("+255712000122").isNotEmpty() }
        assertTrue(rows("+255712000121").isEmpty())
        assertNull(notification("sms:+255712000121".hashCode()))
    }

    @Test
    fun aLockPhraseIsRefusedForAWhileAfterFiveWrongTries() {
        phone("Pendo Massawe")
        app.smsPrivacy.setLock("+255712000130", "mlango wa bluu")
        app.smsPrivacy.lockAll()
        // Five wrong tries in a row; afterwards even the right phrase is refused and the chat
        // stays locked.
        repeat(5) { assertFalse(app.smsPrivacy.unlock("+255712000130", "si sahihi kabisa")) }
        assertFalse(app.smsPrivacy.unlock("+255712000130", "mlango wa bluu"))
        assertTrue(app.smsPrivacy.locked("+255712000130"))
    }

    // A GSM number as PDUs carry it: its length in digits, international, then swapped digit pairs.
    private fun address(number: String): ByteArray {
        val digits = number.removePrefix("+")
        // An odd count gets an F pad before pairing. "+255712000010" gives the pairs 25 57 12 00
        // 00 10, stored as the bytes 0x52 0x75 0x21 0x00 0x00 0x01 after the length byte 12 and
        // 0x91.
        val pairs = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).map { ("" + it[1] + it[0]).toInt(16).toByte() }
        return byteArrayOf(digits.length.toByte(), 0x91.toByte()) + pairs
    }

    /**
     * These seven bytes serve as both timestamps in a status report and as the single timestamp in
     * a deliver PDU.
     */
    private val stamp = byteArrayOf(0x52, 0x21, 0x51, 0x61, 0x01, 0x00, 0x00)

    /**
     * Apart from the recipient's address, every byte of the report is fixed.
     */
    private fun statusReport(to: String) = byteArrayOf(0, 0x06, 0) + address(to) + stamp + stamp + byteArrayOf(0)

    private fun deliver(from: String, text: String): ByteArray {
        // The body is encoded as UTF-16BE, and the length byte counts bytes, not characters:
        // "Nimefika salama" has 15 characters, which make 30 bytes.
        val body = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 0x04) + address(from) + byteArrayOf(0, 0x08) + stamp + byteArrayOf(body.size.toByte()) + body
    }
}
