/*
 * Robolectric UI tests drive MainActivity through the Compose test rule against the in-process
 * stub server held in StubBackend.server.state. Each test seeds users, chats and account records
 * in that shared state before launching the activity. It then walks the screens through helpers
 * that build on each other (start, openChat, openWallet, then reach, openExtra and unlockFirst).
 * Results are checked on screen and in server-side fields such as sparks, extras and account
 * dates. Play purchases go through the PlayBillingStandIn shadow, which tests drive with sell, pay
 * and cancel; closePlay clears it and the other static stubs after every test.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isEnabled
import com.android.billingclient.api.Purchase
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.robolectric.annotation.Config
import tz.co.julio.replica.stubs.device.PlayBillingStandIn
import tz.co.julio.replica.stubs.server.SparkAccount
import tz.co.julio.replica.stubs.server.StubPlay
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.StubTranscripts
import tz.co.julio.replica.stubs.server.attach
import tz.co.julio.replica.stubs.server.collections
import tz.co.julio.replica.stubs.server.saveRecap
import tz.co.julio.replica.stubs.server.sparkAccount

/** The Sparks wallet: the account's balance, trial and access, unlocking with Sparks, months of access, and Google Play. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayBillingStandIn::class])
class SparksTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the device is set
     * up before the state field below reads StubBackend.server.
     */
    init {
        StubBackend.device()
    }

    /**
     * The empty rule launches nothing itself; each test launches MainActivity through
     * ActivityScenario, and the rule then finds that activity's compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub server's shared state: tests edit it directly, and some steps lock it with
     * synchronized so the server's answer waits until the sheet it feeds has been drawn.
     */
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Assigned by start, startWithFade or a test itself; action and the tests that call
     * scenario.onActivity need a launch first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Amani holds the Sparks given, in his chat with Zuri, who sent the text; the app starts signed in as him,
    // or he signs in on the form.
    private fun start(tag: String, sparks: Int, text: String = "Hello $tag", sent: (StubState.Message) -> Unit = {}, account: ((SparkAccount) -> Unit)? = null, onForm: Boolean = false): StubState.User {
        // The tag keeps each test's e-mail addresses distinct, for example "unlock" gives
        // amani.unlock@…; later steps look users up by that exact address, and the fixed password
        // is the one the sign-in form uses below.
        val me = state.addUser("Amani Juma", "amani.$tag@sparks.example", "+255715000001", "amani-secret-1")
        me.sparks = sparks
        state.addUser("Zuri Ali", "zuri.$tag@sparks.example", "+255715000002", "zuri-secret-1")
        // The chat has an empty title and the other user as sender; the created message goes to
        // sent, so callers can attach a file or key a transcript by its id before launch.
        sent(state.addMessage(state.addConversation("", listOf(me.email, "zuri.$tag@sparks.example")), "zuri.$tag@sparks.example", text))
        // The account hook runs before launch, so the app's first load already sees flags such as
        // pro.
        account?.invoke(state.sparkAccount(me))
        // With onForm no session is seeded, so the app starts at the intro and the form signs in
        // with the same credentials.
        if (!onForm) StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (onForm) {
            compose.skipIntro()
            compose.signIn(me.email, "amani-secret-1")
        }
        return me
    }

    /**
     * Opens the seeded chat from the list and waits for its composer, so callers can act on
     * messages at once.
     */
    private fun openChat(tag: String, sparks: Int, text: String = "Hello $tag", sent: (StubState.Message) -> Unit = {}): StubState.User {
        val me = start(tag, sparks, text, sent)
        compose.tap("Zuri Ali")
        compose.waitForComposer()
        return me
    }

    // The wallet opens from a chat's Fade sheet, which offers Sparks without the Fade extra.
    private fun openWallet(tag: String, sparks: Int, sent: (StubState.Message) -> Unit = {}): StubState.User {
        val me = openChat(tag, sparks, sent = sent)
        // The Fade button is found by content description; waiting for "Balance" confirms the
        // wallet has loaded, not only the sheet.
        compose.onNodeWithContentDescription("Fade").performSemanticsAction(SemanticsActions.OnClick)
        compose.tap("Unlock more Fade rules — Sparks")
        compose.waitForText("Balance")
        return me
    }

    // A message's action, with the extra turned on as the wallet would.
    private fun action(text: String, extra: String, label: String) {
        // The extra is granted on both sides: on the server user, under the state lock because
        // server threads read that list, and in InboxModel's flow so the message menu offers it
        // without a reload.
        synchronized(state) { state.users.first { it.id == app.session.userId }.extras += extra }
        scenario.onActivity { ViewModelProvider(it)[InboxModel::class.java].mutable.update { s -> s.copy(extras = JSONObject().put(extra, JSONObject().put("enabled", true))) } }
        // A long press on the message's text, which the bubble takes.
        compose.waitForText(text)
        // useUnmergedTree reaches the text node itself inside the bubble; onFirst takes the first
        // match when the same text shows in more than one node.
        compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        reach(label)
        compose.tap(label)
    }

    /**
     * Assist is reached by the message action with sparks-assist turned on.
     */
    private fun assist(text: String) = action(text, "sparks-assist", "Ciao Assist")

    // The wallet's list composes only what shows: it scrolls to the text first.
    private fun reach(text: String) {
        // Waits until at least one list supporting scroll-to-node exists, since the wallet
        // composes asynchronously.
        compose.waitFor { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Every scrollable list is tried; runCatching skips lists holding no match, and substring
        // matching lets "160" find a longer line containing it.
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) } }
        compose.waitForText(text)
    }

    // A catalogue card's Unlock (beside its Open), then the dialog's (beside its Close).
    private fun unlockFirst() {
        reach("Fade rules")
        // Card and dialog both label a button Unlock, so the sibling Open or Close tells them
        // apart; performScrollTo is wrapped because it fails when the node has no scrolling
        // parent.
        compose.onAllNodes(hasText("Unlock") and hasClickAction() and hasAnySibling(hasText("Open"))).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForText("Sparks?")
        compose.onNode(hasText("Unlock") and hasClickAction() and hasAnySibling(hasText("Close"))).performClick()
    }

    /**
     * StubPlay, PlayBillingStandIn and StubTranscripts keep static state, so clearing them here
     * stops offers, purchases and transcripts from reaching the next test.
     */
    @After fun closePlay() {
        StubPlay.product = null
        PlayBillingStandIn.reset()
        StubTranscripts.items.clear()
    }

    // The Sparks sheets take one request at a time: a button is tapped once it is enabled again.
    private fun tapEnabled(text: String) {
        // The click itself matches without isEnabled, so this expects a single clickable node
        // carrying that text.
        compose.waitFor { compose.onAllNodes(hasText(text) and isEnabled() and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    // A collection's row opens its messages; the tap waits until the sheet's request has finished.
    private fun openCollection(name: String) {
        // The row is tapped only once no node reports ProgressBarRangeInfo, meaning the sheet's
        // loading indicator has gone.
        compose.waitFor { shows(name) && compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText(name) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Saved messages")
    }

    // Turns the wallet's extra on (the trial allows it) and taps the button its action names. The server answers
    // the sheet it opens once drawn() has seen it (the test harness may resume its load off the main thread).
    private fun openExtra(name: String, button: String, drawn: () -> Unit = {}) {
        reach(name)
        // The switch is found as the child of the row that carries the extra's name.
        compose.onNode(isToggleable() and hasParent(hasText(name))).performSemanticsAction(SemanticsActions.OnClick)
        // The button shows once the extra is on; an extra's name may be its button's label too.
        compose.waitFor { compose.onAllNodes(isToggleable() and hasParent(hasText(name)) and isOn()).fetchSemanticsNodes().isNotEmpty() }
        // Holding the state lock keeps the server's reply pending while drawn() runs, so a caller
        // can see the sheet's loading state; onLast picks the button over a row title with the
        // same text.
        synchronized(state) {
            compose.onAllNodes(hasText(button) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
            drawn()
        }
    }

    /**
     * Counts substring matches in the merged tree only, so off-screen items of a lazy list do not
     * count.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theWalletShowsTheAccountAndUnlocksACapabilityWithSparks() {
        // The trial shows 14 days and 200 Sparks; unlocking Fade rules then leaves 160 in the
        // server state, so that unlock costs 40.
        val me = openWallet("unlock", 200)
        compose.waitForText("200")
        compose.waitForText("14 days remaining")
        reach("Fade rules")
        assertTrue(!shows("Avatar lab"))
        unlockFirst()
        compose.waitFor { "replica-fade" in me.extras }
        reach("160")
        assertEquals(160, me.sparks)
    }

    @Test
    fun sparksBuyMonthsOfAccessAfterTheTrial() {
        // One month of access costs 100 Sparks, so a balance of 300 drops to 200.
        val me = openWallet("access", 300)
        reach("Activate access")
        compose.tap("Activate access")
        compose.waitForText("30 days · 100 Sparks")
        compose.tap("Spend Sparks")
        compose.waitFor { me.sparks == 200 }
        // The month starts when the trial ends, so no trial day is lost.
        val account = state.sparkAccount(me)
        // accessEnds lies exactly 30 days after trialEnds, not 30 days after the purchase.
        assertEquals(Duration.ofDays(30), Duration.between(account.trialEnds, account.accessEnds))
        reach("Remove ads now")
    }

    @Test
    fun aShortBalanceOrAnAdFreeCapabilityUnlocksNothing() {
        // A balance of 10 fails the unlock, leaving extras empty and the balance unchanged.
        val me = openWallet("short", 10)
        unlockFirst()
        reach("Could not unlock that capability.")
        assertTrue(me.extras.isEmpty())
        assertEquals(10, me.sparks)
        compose.tap("Close")
        // The expanded catalogue holds 12 entries; one of them reports itself unavailable instead
        // of unlocking.
        reach("Show all 12")
        compose.tap("Show all 12")
        reach("This capability is currently unavailable.")
    }

    @Test
    fun thePurchasePageOpensOutsideTheApp() {
        openWallet("page", 0)
        reach("Open account.example")
        compose.tap("Open account.example")
        // Robolectric's application shadow records started activities; peek waits without
        // consuming, then nextStartedActivity takes the intent to check its action and data.
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://account.example/sparks", intent.action to intent.dataString)
    }

    // The wallet's Play offer chosen: Play's purchase sheet shows, nothing paid yet.
    @Test
    fun onlyACompletedRunOpensItsOfficialResultOutsideTheApp() {
        // The sent hook runs before launch, so both runs are already on the account when the
        // wallet loads: run-1 with an https link and run-2 with an http one.
        openWallet("result", 0) {
            val runs = state.sparkAccount(state.users.first { it.email == "amani.result@sparks.example" }).runs
            runs["replica-fade"] = JSONObject().put("id", "run-1").put("status", "completed").put("target", "processed").put("access_url", "https://results.example/run-1")
            // A result outside https opens nothing.
            runs["sparks-assist"] = JSONObject().put("id", "run-2").put("status", "completed").put("target", "processed").put("access_url", "http://results.example/run-2")
        }
        reach("Open official result")
        // Exactly one button shows, so only the https run is offered.
        assertEquals(1, compose.onAllNodes(hasText("Open official result")).fetchSemanticsNodes().size)
        compose.tap("Open official result")
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://results.example/run-1", intent.action to intent.dataString)
    }

    private fun openPlaySheet(tag: String): StubState.User {
        // StubPlay.product names the product the server accepts, and sell lists it in the billing
        // shadow; the wallet row joins its title and price.
        StubPlay.product = "ciao_sparks"
        PlayBillingStandIn.sell("ciao_sparks", "Sparks access", "monthly", "TSh 9,900")
        val me = openWallet(tag, 0)
        reach("Sparks access · TSh 9,900")
        compose.onNode(hasText("Sparks access · TSh 9,900") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The row's click starts the billing flow; purchaseShowing turns true once the shadow's
        // purchase sheet is up.
        compose.waitFor { PlayBillingStandIn.purchaseShowing }
        return me
    }

    @Test
    fun aPlaySubscriptionCountsOnceTheServerVerifiesIt() {
        val me = openPlaySheet("play")
        // Nothing is paid while the Play sheet waits.
        assertEquals(null, state.sparkAccount(me).accessEnds)
        // pay() completes the purchase; access appears only after the server confirms it, again 30
        // days past trialEnds.
        PlayBillingStandIn.pay()
        reach("Subscription verified.")
        val account = state.sparkAccount(me)
        assertEquals(Duration.ofDays(30), Duration.between(account.trialEnds, account.accessEnds))
    }

    @Test
    fun assistSolvesASumOnThePhone() {
        // A plain sum like 12 + 30 is answered on the phone as 42, without the consent step the
        // next test needs.
        openChat("sum", 0, "12 + 30")
        assist("12 + 30")
        compose.waitForText("42")
    }

    @Test
    fun assistAsksTheServerOnlyWithConsent() {
        // This equation goes to the server, so Ask stays disabled until the consent switch beside
        // the notice is on.
        openChat("ask", 0, "2*x+3=7")
        assist("2*x+3=7")
        compose.waitForText("Send this text to Sparks Assist")
        compose.onNode(hasText("Ask") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Send this text to Sparks Assist"))).performClick()
        compose.onNode(hasText("Ask") and hasClickAction()).performClick()
        // The seven characters 2*x+3=7 count as one word in one sentence in the server's reply.
        compose.waitForText("Your text has 1 words in 1 sentences.")
    }

    @Test
    fun anExtraTurnedOnOpensWhereItsActionSends() {
        // With 0 Sparks the trial still lets the switch turn the extra on, which is checked in the
        // account's on set.
        val me = openWallet("extra", 0)
        reach("Extras")
        // With the trial every ready extra may be turned on.
        compose.onNode(isToggleable() and hasParent(hasText("Sparks Assist"))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor { "sparks-assist" in state.sparkAccount(me).on }
        compose.waitForText("Open maths tools")
        // The row's subtitle names the action too; its button is the last.
        compose.onAllNodes(hasText("Open maths tools") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The maths tool solves 6*7 as 42 without the server.
        compose.type("Expression", "6*7")
        compose.onNode(hasText("Solve privately") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("42")
    }

    @Test
    fun scheduledMessagesOpenTheirOwnSheet() {
        openWallet("scheduled", 0)
        // The drawn step sees the progress bar while the lock still holds back the server's reply,
        // then the empty list follows.
        openExtra("Scheduled messages", "Scheduled messages") {
            compose.waitFor { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForText("No scheduled messages.")
    }

    @Test
    fun quickRepliesOpenTheChatWhereTheyShow() {
        openWallet("replies", 0)
        // Quick replies leave the wallet: "Balance" disappears and the chat composer shows.
        openExtra("Quick replies", "Quick replies")
        compose.waitFor { !shows("Balance") }
        compose.waitForComposer()
    }

    @Test
    fun togetherStudioOpensTogether() {
        openWallet("together", 0)
        // The Together screen is recognised by its "New plan" button.
        openExtra("Together studio", "Open Together")
        compose.waitFor { compose.onAllNodes(hasContentDescription("New plan")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun voiceSearchFindsTheWordsOfTranscripts() {
        // Zuri's voice message already has its transcript on the server.
        openWallet("search", 0) { StubTranscripts.items[it.id] = arrayListOf(JSONObject().put("id", ++StubTranscripts.ids).put("status", "ready").put("text", "Bring the blue tent")) }
        reach("Extras")
        compose.onNode(isToggleable() and hasParent(hasText("Voice search"))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Search transcripts")
        compose.onAllNodes(hasText("Search transcripts") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.type("Search on this phone", "blue kite")
        compose.onNode(hasText("Go") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The query shares "blue" with the transcript but not "kite", and the expected score is
        // 50%.
        compose.waitForText("Match 50%")
    }

    // A Ciao Pro account without paid access, in its chat with Zuri: the app opens at the Pro gate.
    private fun proAccount(tag: String, onForm: Boolean = false): String {
        // Setting pro before launch makes the app open at the gate; the token is read after that,
        // once a session exists.
        start(tag, 0, account = { it.pro = true }, onForm = onForm)
        compose.waitForText("Ciao Pro")
        return app.session.token!!
    }

    @Test
    fun theProGateLiftsOnceItsPlaySubscriptionIsVerified() {
        StubPlay.product = "ciao_sparks"
        PlayBillingStandIn.sell("ciao_sparks", "Sparks access", "monthly", "TSh 9,900")
        // Signed in on the form: the gate offers Play's plan at once, with no trip out of the app.
        proAccount("gate", onForm = true)
        assertFalse(shows("Zuri Ali"))
        // tapEnabled waits out any request still in flight before tapping the plan.
        tapEnabled("Sparks access · TSh 9,900")
        compose.waitFor { PlayBillingStandIn.purchaseShowing }
        PlayBillingStandIn.pay()
        // After the purchase verifies, the gate lifts and the chat list shows.
        compose.waitForText("Zuri Ali")
        assertFalse(shows("Ciao Pro"))
    }

    @Test
    fun theProGateLogsOut() {
        // Logging out clears the local token and removes it from the server's token list.
        val token = proAccount("out")
        compose.tap("Log out")
        compose.waitFor { app.session.token == null && token !in state.tokens }
    }

    @Test
    fun aPendingOrCancelledPlayPurchaseGivesNoAccess() {
        val me = openPlaySheet("pending")
        // After cancelling, the row turns enabled again, so a second purchase can start.
        PlayBillingStandIn.cancel()
        compose.waitFor { compose.onAllNodes(hasText("Sparks access · TSh 9,900") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Sparks access · TSh 9,900") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor { PlayBillingStandIn.purchaseShowing }
        // A PENDING purchase shows the pending notice and leaves accessEnds null.
        PlayBillingStandIn.pay(Purchase.PurchaseState.PENDING)
        reach("Payment is pending. Access starts after confirmation.")
        assertEquals(null, state.sparkAccount(me).accessEnds)
    }

    @Test
    fun anEmptyInboxShowsTheFirstGuideUntilItIsClosedOnce() {
        // A new user with no chats gets the first guide; Next moves it to step 2 of 3.
        StubBackend.signedIn(state.addUser("Amani Juma", "amani.learn@sparks.example", "+255715000001", "amani-secret-1"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Start a conversation")
        // The guide's buttons sit below this small screen's edge, under the chat list's header.
        compose.onNodeWithText("Next").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("2/3 · Find your person")
        compose.onNodeWithText("Not now").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor { !shows("Start a conversation") }
        // After "Not now" and a relaunch, the empty inbox shows without the guide, so closing it
        // is remembered.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("No chats yet.")
        assertTrue(!shows("Start a conversation"))
    }

    // Amani holds the Fade extra, with no chat yet; the app starts signed in as him.
    private fun startWithFade(tag: String) {
        // The extra is granted before launch, so the app loads it with the account.
        val me = state.addUser("Amani Juma", "amani.$tag@sparks.example", "+255715000001", "amani-secret-1")
        me.extras += "replica-fade"
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun theWalletOpensFromSettingsWhileFadeIsHeld() {
        // Holding Fade gives the wallet a way in from Settings as well.
        startWithFade("fade")
        compose.tap("Settings")
        compose.tap("Wallet & payments")
        compose.waitForText("Balance")
    }

    @Test
    fun aGuideFoundBySearchOpensWhereItsTryItLeads() {
        // Searching "poll" filters the guide list; two Next taps reach the guide's last step,
        // whose Try it opens the groups screen.
        StubBackend.signedIn(state.addUser("Amani Juma", "amani.guides@sparks.example", "+255715000001", "amani-secret-1"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Settings")
        compose.tap("Learn Ciao")
        compose.type("Search guides", "poll")
        compose.waitFor { !shows("Understand Sparks") }
        compose.tap("Create a group and use polls")
        repeat(2) { compose.tap("Next") }
        compose.tap("Try it")
        compose.waitForText("No groups yet.")
    }

    @Test
    fun guidesAreSearchedInTheirWordsWithReplicaReadAsCiao() {
        // A blank query returns every lesson, and a two-word query returns exactly these two ids
        // in this order.
        assertEquals(LearnCatalog.lessons, LearnCatalog.search(" "))
        assertEquals(listOf("messages", "voice"), LearnCatalog.search("replica conversation").map { it.id })
        assertTrue(LearnCatalog.search("no such guide").isEmpty())
    }

    @Test
    fun aCollectionKeepsTheMessagesChosenFromAChat() {
        // The tools button is labelled "Open tools", not with the extra's name.
        val me = openWallet("collection", 0)
        openExtra("Collections", "Open tools")
        compose.waitForText("Bookmark collections")
        compose.type("Name", "Trip")
        // The sheet lists the chats, then the chosen chat's messages as rows to tick.
        compose.onNode(hasText("Zuri Ali") and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        val row = hasText("Hello collection") and hasClickAction() and hasAnyAncestor(isDialog())
        compose.waitFor { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performSemanticsAction(SemanticsActions.OnClick)
        tapEnabled("Save")
        // The server gains a collection owned by this user with exactly one message.
        compose.waitFor { state.collections.any { it.getInt("owner") == me.id && it.getJSONArray("messages").length() == 1 } }
        openCollection("Trip")
        compose.waitFor { compose.onAllNodes(hasText("Hello collection") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSavedCallRecapIsListedAmongTheMeetingRecaps() {
        val me = openWallet("recap", 0)
        // The recap is saved under the state lock because server threads share the state; it goes
        // in the user's only conversation.
        synchronized(state) { state.saveRecap(me, "Weekly sync", state.conversations.first { me.id in it.members }.id, listOf("Ship on Friday")) }
        openExtra("Meeting highlights", "Open tools")
        compose.waitForText("Meeting recaps")
        openCollection("Weekly sync")
        compose.waitForText("Ship on Friday")
    }

    @Test
    fun aGroupTemplateStartsAGroupWithThePeopleChosen() {
        openWallet("template", 0)
        // A template is saved, then Use opens the invite, whose button stays disabled until a
        // connection is ticked.
        openExtra("Group templates", "Open tools")
        compose.waitForText("Group templates")
        compose.type("Name", "Choir")
        tapEnabled("Save")
        compose.waitFor { compose.onAllNodes(hasText("Use") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Use") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // The invite needs someone chosen from the account's connections.
        compose.waitFor { compose.onAllNodes(isToggleable() and hasParent(hasText("Zuri Ali"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Create group & invite") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(isToggleable() and hasParent(hasText("Zuri Ali"))).performSemanticsAction(SemanticsActions.OnClick)
        tapEnabled("Create group & invite")
        // The new group holds two members: the owner and the one connection chosen.
        compose.waitFor { state.conversations.any { it.title == "Choir" && it.members.size == 2 } }
    }

    @Test
    fun aGroupsOwnerSeesItsTotalsInTheGroupSpace() {
        // The extra chat titled Choir has two members and one message, which the insights line
        // reports as "2 members · 1 messages this week".
        openWallet("insights", 0) { state.addMessage(state.addConversation("Choir", listOf("amani.insights@sparks.example", "zuri.insights@sparks.example")), "zuri.insights@sparks.example", "Practice at six") }
        openExtra("Group insights", "Choose group")
        compose.onNode(hasContentDescription("Open premium tools for Choir")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Counts-only insights")
        compose.onNode(hasText("Counts-only insights") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("2 members · 1 messages this week")
    }

    @Test
    fun aReactionPackIsSavedOnTheRevisionItWasLoadedAt() {
        val me = openWallet("expression", 0)
        // The extra is unlocked and on.
        me.extras += "custom-reactions"
        // InboxModel's flow is updated too, so the row shows the extra as on without a reload.
        scenario.onActivity { ViewModelProvider(it)[InboxModel::class.java].mutable.update { s -> s.copy(extras = JSONObject().put("custom-reactions", JSONObject().put("enabled", true))) } }
        reach("Custom reactions")
        // The server answers once the sheet is drawn (the test harness may resume its load off the main thread).
        synchronized(state) {
            // The lock holds the server's answer until the sheet's title is drawn.
            compose.onAllNodes(hasText("Customise") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Customise · custom-reactions")
        }
        // The field showing "classic" means the saved choices have loaded at the revision they
        // came from.
        compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("classic")).fetchSemanticsNodes().isNotEmpty() }
        // Another device saves its choices meanwhile.
        state.sparkAccount(me).revision++
        compose.onNode(hasSetTextAction() and hasText("classic")).performTextReplacement("expressive")
        // The first save carries the revision loaded before the increment, so the server refuses
        // it with a message about another device.
        tapEnabled("Save choices")
        compose.waitForText("Your choices changed on another device.")
        // The current revision has been loaded again, so the choice goes through now.
        tapEnabled("Save choices")
        // The retry succeeds, and both the server values and InboxModel's extras now hold
        // "expressive".
        compose.waitFor { state.sparkAccount(me).values["custom-reactions"]?.optString("pack") == "expressive" }
        compose.waitFor { !shows("Your choices changed") }
        scenario.onActivity { assertEquals("expressive", extra(ViewModelProvider(it)[InboxModel::class.java].state.value.extras, "custom-reactions").optString("pack")) }
    }

    @Test
    fun theAccountsExtrasAreLoadedWhenTheAppStarts() {
        startWithFade("start")
        // onActivity runs synchronously on the main thread, so the flag it sets is read after it
        // returns.
        compose.waitFor { var on = false; scenario.onActivity { on = extraOn(ViewModelProvider(it)[InboxModel::class.java].state.value.extras, "replica-fade") }; on }
    }

    @Test
    fun aVoiceMessageIsTranscribedOnTheServerOnlyWithConsent() {
        // A 2048-byte wav is attached, which the transcript reports as 2 KB.
        openChat("transcript", 0, "Listen to this") { state.attach(it, "note.wav", "audio/wav", ByteArray(2048)) }
        action("Listen to this", "voice-transcripts", "More actions")
        // The server answers once the sheet is drawn (the test harness may resume its load off the main thread).
        synchronized(state) {
            compose.tap("Transcribe voice")
            compose.waitForText("Voice transcript")
        }
        // Server transcription stays disabled until the consent switch is tapped; the wait allows
        // up to 30 seconds because the result is polled.
        compose.waitForText("Transcribe on Ciao’s server")
        compose.onNode(hasText("Transcribe on Ciao’s server") and hasClickAction()).assertIsNotEnabled()
        compose.tap("Allow private processing on Ciao’s server")
        compose.tap("Transcribe on Ciao’s server")
        // Pending at first, the transcript is polled until the server has it.
        compose.waitForText("Transcript stand-in: note.wav, 2 KB of audio.", 30_000)
    }
}
