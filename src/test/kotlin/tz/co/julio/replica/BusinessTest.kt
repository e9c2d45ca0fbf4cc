package tz.co.julio.replica

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.addBusiness
import tz.co.julio.replica.stubs.server.addBusinessThread
import tz.co.julio.replica.stubs.server.addCollection
import tz.co.julio.replica.stubs.server.addProduct
import tz.co.julio.replica.stubs.server.answer
import tz.co.julio.replica.stubs.server.businessReply
import tz.co.julio.replica.stubs.server.quote
import tz.co.julio.replica.stubs.server.sellerMoves

/** Businesses from the app's start: discovery, stores, products, checkout, orders, threads and their outbox. */
@RunWith(RobolectricTestRunner::class)
class BusinessTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Set by open or by a test; close() checks isInitialized because some tests never launch an
     * activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Always adds a new account, unlike a lookup; the email is the lowercased name with spaces
     * turned into dots, and the phone uses the last 8 characters of the name's hashCode.
     */
    private fun user(name: String) = state.addUser(name, name.lowercase().replace(' ', '.') + "@business.example", "+2557" + name.hashCode().toString().takeLast(8), "secret-$name")

    /** Signs in and starts the app, on a link when one is given, as Android hands it to MainActivity. */
    private fun open(me: StubState.User, link: String? = null) {
        // Signing in comes first so the activity starts in the session; with a link the intent
        // becomes ACTION_VIEW carrying that Uri, and without one it is a plain launch.
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } })
    }

    /** What the user's phone asks of the server. */
    private fun ask(me: StubState.User, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        // Each call signs in afresh for a bearer token, then passes method, prefixed path, headers
        // and JSON body straight to state.answer, returning the second element of its result, the
        // JSON reply.
        val token = state.signIn(me).getString("token")
        return state.answer(method, "/api/mobile/v1/$path", mapOf("authorization" to "Bearer $token", "content-type" to "application/json", "host" to "127.0.0.1"), body.toString()).second
    }

    // The business route's list is drawn over the frame (and a sheet over the route), so it is the last list on the screen.
    private val list = hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    /**
     * Polls by scrolling the last list on screen until a node containing the text can be reached,
     * matching by substring, then waits for that text to be displayed.
     */
    private fun reach(text: String) {
        // The route's content may still be loading.
        compose.waitFor { runCatching { compose.onAllNodes(list).onLast().performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        compose.waitForText(text)
    }

    private fun press(text: String) {
        reach(text)
        // Clicks the last exact match, which is the topmost one when a sheet is drawn over the
        // route.
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    /**
     * A one-off check that does not wait, matching by substring.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The basket costs 1_500_000 minor units (TZS 15,000.00) with variant Large and 3 available,
     * and sits in the Baskets collection; the Kanga wrap is outside any collection, which lets the
     * collection test tell the two apart.
     */
    private fun store(name: String): Triple<JSONObject, JSONObject, JSONObject> {
        val business = state.addBusiness(name, "Crafts")
        val baskets = state.addCollection(business, "Baskets")
        val basket = state.addProduct(business, "Ukili basket", 1_500_000, variants = mapOf("Large" to 3), collection = baskets)
        state.addProduct(business, "Kanga wrap", 800_000, variants = mapOf("Blue" to 5))
        return Triple(business, basket, baskets)
    }

    private fun placedOrder(me: StubState.User, business: JSONObject, product: JSONObject): JSONObject {
        // Uses the basket's first variant, quantity 1, for the cart.
        val item = JSONObject().put("product_id", product.getString("id")).put("variant_id", product.getJSONArray("variants").getJSONObject(0).getString("id")).put("quantity", 1)
        val cart = ask(me, "POST", "businesses/${business.getString("id")}/cart", JSONObject().put("business_id", business.getString("id")).put("items", JSONArray().put(item))).getJSONObject("cart")
        // Places a card order with pickup through the API, with a request_id derived from the cart
        // id, so tests begin with an existing order without going through the UI.
        return ask(me, "POST", "businesses/${business.getString("id")}/orders", JSONObject().put("payment_method_code", "card").put("fulfillment_method", "pickup")
            .put("cart_id", cart.getString("id")).put("request_id", "r-" + cart.getString("id"))).getJSONObject("order")
    }

    /** Picks a payment method in the checkout sheet and places the order, which opens the orders. */
    private fun checkOut() {
        compose.waitForText("Payment method")
        press("M-Pesa")
        reach("Total: TZS")
        press("Place order")
        compose.waitForText("ORD-")
    }

    @Test
    fun businessesAreSearchedPagedAndAStoreOpensWithItsCollectionsAndAbout() {
        val me = user("Amani Duka")
        // Twelve shops share the search category "Pwani weaving"; the "%02d" format gives names
        // from 01 to 12.
        val shops = (1..12).map { state.addBusiness("Pwani Shop %02d".format(it), "Pwani weaving") }
        val (first, _, _) = store("Tanga Crafts")
        state.addCollection(shops[0], "Mats")
        state.addProduct(shops[0], "Sleeping mat", 2_000_000, variants = mapOf("Single" to 2))
        open(me, "replica://business/${first.getString("id")}")
        compose.waitForText("Tanga Crafts")
        // No orders yet: the orders page leads to discovery.
        compose.onNodeWithContentDescription("Your orders").performClick()
        press("Explore businesses")
        compose.waitForText("Search businesses")
        compose.type("Search businesses", "Pwani weaving")
        // Clicks the clickable node inside the search field that holds the query, which submits
        // the search.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("Pwani weaving"))).performClick()
        reach("Pwani Shop 10")
        // The first page reaches shop 10 but not 11, and Tanga Crafts is not in the results
        // because its category is Crafts.
        assertTrue(!shows("Pwani Shop 11") && !shows("Tanga Crafts"))
        press("Load more")
        reach("Pwani Shop 12")
        press("Pwani Shop 01")
        reach("Sleeping mat")
        compose.tap("About")
        reach("hello@pwanishop.example")
        // A store's collection chip shows its products alone.
        scenario.close()
        open(me, "replica://business/${first.getString("id")}")
        press("Baskets")
        reach("Ukili basket")
        // Inside the Baskets chip, the Kanga wrap (no collection) eventually disappears.
        compose.waitFor { !shows("Kanga wrap") }
    }

    @Test
    fun aStoreOrOrderLinkOpensWhileTheAppRuns() {
        val me = user("Lulu Duka")
        val (business, basket, _) = store("Iringa Pottery")
        val order = placedOrder(me, business, basket)
        open(me)
        // deliver hands a new link to the activity that is already running, rather than launching
        // a fresh one.
        scenario.deliver("replica://business/${business.getString("id")}")
        reach("Ukili basket")
        scenario.deliver("replica://order/${order.getString("id")}")
        reach(order.getString("number"))
    }

    @Test
    fun discoveryOpensFromTheDockOnceAnOrderIsPlaced() {
        val me = user("Mosi Duka")
        val (business, basket, _) = store("Songea Sandals")
        placedOrder(me, business, basket)
        open(me)
        // The Discover entry is expected in the dock here because the order placed through the API
        // comes first.
        compose.tap("Discover")
        compose.waitForText("Search businesses")
        reach("Songea Sandals")
    }

    @Test
    fun aBusinessIsFollowedItsUpdatesChosenAndReported() {
        val me = user("Baraka Duka")
        val (business, _, _) = store("Moshi Beads")
        val id = business.getString("id")
        open(me, "replica://business/$id")
        press("Follow")
        compose.waitForText("Following")
        compose.onNodeWithContentDescription("Store actions").performClick()
        compose.tap("Notifications & privacy")
        compose.waitForText("Marketing updates")
        // Toggles the second toggleable on the preferences sheet, and then checks the server's
        // follow record for marketing_consent.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.tap("Save preferences")
        compose.waitFor { synchronized(state) { state.business.follows[id]?.get(me.id)?.optBoolean("marketing_consent") == true } }
        compose.onNodeWithContentDescription("Store actions").performClick()
        compose.tap("Report & privacy")
        compose.tap("Reason: Choose")
        compose.tap("Scam or fraud")
        compose.type("What happened", "Took payment, sent nothing")
        compose.tap("Send report")
        // The reason chosen as "Scam or fraud" reaches the server as "scam", with the reporter's
        // user id.
        compose.waitFor { synchronized(state) { state.business.reports.any { it.getString("business_id") == id && it.getString("reason") == "scam" && it.getInt("user_id") == me.id } } }
    }

    @Test
    fun aProductIsReservedCheckedOutAndOrdered() {
        val me = user("Chausiku Duka")
        val (business, basket, _) = store("Pangani Weavers")
        open(me, "replica://business/${business.getString("id")}/product/${basket.getString("id")}")
        press("Reserve this product")
        // Reserving before a variant is chosen only shows this prompt.
        compose.waitForText("Choose a variant.")
        press("Variant: Choose")
        compose.tap("Large \u00b7 3 available")
        press("Reserve this product")
        // Delivered: the address is asked for before the order goes.
        compose.waitForText("Payment method")
        press("Delivery")
        press("M-Pesa")
        // Minor units are hundredths, so the 1_800_000 in total_minor checked below displays as
        // TZS 18,000.00.
        reach("Total: TZS 18,000.00")
        press("Place order")
        // Placing a delivery order without an address only shows this error; the field is then
        // filled and the order placed again.
        reach("Enter the delivery address.")
        reach("Delivery address")
        compose.onNode(hasSetTextAction() and hasText("Delivery address")).performTextReplacement("Plot 4, Uzunguni")
        reach("Total: TZS 18,000.00")
        press("Place order")
        compose.waitForText("ORD-")
        val order = synchronized(state) { state.business.orders.last { it.getInt("user_id") == me.id } }
        assertEquals(1_800_000L, order.getLong("total_minor"))
        assertEquals("delivery", order.getString("fulfillment_method"))
        // The M-Pesa choice is stored with method code "mpesa".
        assertEquals("mpesa", order.getJSONObject("payment_method").getJSONObject("business_method").getString("method_code"))
    }

    @Test
    fun aServiceIsBookedForAFreeTimeAndOrderedWithoutDelivery() {
        val me = user("Imani Duka")
        val salon = state.addBusiness("Mwanza Salon", "Beauty")
        val braids = state.addProduct(salon, "Braiding", 4_000_000, kind = "service", slots = listOf("Saturday 10:00", "Saturday 14:00"))
        open(me, "replica://business/${salon.getString("id")}/product/${braids.getString("id")}")
        press("Reserve this product")
        compose.waitForText("Choose a booking time.")
        press("Booking time: Choose")
        compose.tap("Saturday 14:00")
        press("Reserve this product")
        compose.waitForText("Payment method")
        // A service offers no pickup option in checkout.
        assertTrue(!shows("Pick up in store"))
        press("M-Pesa")
        // 4_000_000 minor units display as TZS 40,000.00.
        reach("Total: TZS 40,000.00")
        press("Place order")
        compose.waitForText("ORD-")
        // Slot index 1 is "Saturday 14:00", the time picked above, and its reserved count becomes
        // 1.
        val slot = braids.getJSONArray("slots").getJSONObject(1)
        assertEquals(1, synchronized(state) { slot.getInt("reserved") })
    }

    @Test
    fun anOrderIsPaidOutsideGetsAReceiptASupportRequestARecordAndIsCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val me = user("Dafroza Duka")
        val (business, basket, _) = store("Lushoto Looms")
        val order = placedOrder(me, business, basket)
        open(me, "replica://order/${order.getString("id")}")
        compose.waitForText(order.getString("number"))
        // The card payment page opens outside the app.
        press("Open payment page")
        // The external payment URL includes the business name; %20 is turned back into spaces so
        // it can be compared.
        assertEquals("https://pay.example/Lushoto Looms", shadowOf(app).nextStartedActivity.dataString.replace("%20", " "))
        // A receipt goes up for the seller's review.
        val receipt = File(app.cacheDir, "picked/receipt.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 paid") }
        press("Upload receipt")
        pick(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", receipt))
        // The upload moves the server's payment_state to receipt_submitted, which the order shows
        // as "Pending review".
        compose.waitFor { synchronized(state) { state.business.orders.first { it.getString("id") == order.getString("id") }.getString("payment_state") == "receipt_submitted" } }
        reach("Pending review")
        // The order's record is saved where the buyer picks.
        val record = File(app.cacheDir, "picked/order.txt")
        press("Save")
        // Save opens a document picker; answering with a file Uri makes the app write the record
        // there, and the test waits until the file contains "Order <number>".
        pick(Uri.fromFile(record))
        compose.waitFor { record.exists() && "Order ${order.getString("number")}" in record.readText() }
        press("Contact support")
        compose.type("Your message", "Can I collect on Monday?")
        compose.tap("Send")
        compose.waitForText("Request sent.")
        press("Cancel order")
        reach("Cancelled by the buyer")
    }

    private fun pick(uri: Uri) {
        // peekNextStartedActivityForResult leaves the request pending, so polling does not consume
        // it before it is answered.
        compose.waitFor { var started = false; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }; started }
        // Consumes the pending request and returns RESULT_OK with the Uri, as the system picker
        // would.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun theSellerIsAskedAndAQueuedMessageIsRetriedOrCleared() {
        val me = user("Elia Duka")
        val (business, basket, _) = store("Bagamoyo Carvings")
        open(me, "replica://business/${business.getString("id")}")
        press("Message")
        compose.waitForComposer()
        // Pressing Message creates the thread on the server, so it can be found by the buyer's
        // user id.
        val thread = synchronized(state) { state.businessThreads.values.first { it.getInt("user_id") == me.id } }
        compose.type("Message", "Is the basket in stock?")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { "Is the basket in stock?" in thread.getJSONArray("messages").toString() }
        compose.waitForComposer()
        reach("Is the basket in stock?")
        // A leaflet goes with the next message, and shows in its bubble.
        val leaflet = File(app.cacheDir, "picked/leaflet.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 sizes") }
        compose.onNodeWithContentDescription("Attach").performClick()
        pick(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", leaflet))
        compose.waitForText("leaflet.pdf")
        compose.onNodeWithContentDescription("Send").performClick()
        // The "Save PDF" action in the bubble shows that the attachment was sent with the message.
        reach("Save PDF")
        // The chat is out of reach for a while: the message waits in the outbox with the server's reason.
        val sent = { synchronized(state) { thread.getJSONArray("messages").toString() } }
        // While user_id is 0 the thread no longer belongs to the buyer, so sends fail and the
        // message stays in the outbox.
        synchronized(state) { thread.put("user_id", 0) }
        compose.type("Message", "Still there?")
        compose.onNodeWithContentDescription("Send").performClick()
        press("Send now and clear")
        // "Send now and clear" fires while the thread is still out of reach, so the row goes
        // without reaching the server, as the assertion below shows.
        compose.waitFor { !shows("Send now and clear") }
        synchronized(state) { thread.put("user_id", me.id) }
        assertTrue("Still there?" !in sent())
        // The composer kept the message, and sends it again.
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { "Still there?" in sent() }
        compose.waitForComposer()
        synchronized(state) { thread.put("user_id", 0) }
        compose.type("Message", "Hello?")
        compose.onNodeWithContentDescription("Send").performClick()
        reach("Send now and clear")
        synchronized(state) { thread.put("user_id", me.id) }
        // This time the thread is restored before Retry, so the queued "Hello?" reaches the server
        // and the outbox row goes away.
        press("Retry")
        compose.waitFor { !shows("Send now and clear") && "Hello?" in sent() }
        // The seller's quotation is accepted and checked out.
        state.quote(thread.getString("id"), basket, 2, 1_400_000)
        compose.onNodeWithContentDescription("Refresh").performClick()
        press("Accept and check out")
        checkOut()
        assertEquals(2_800_000L, synchronized(state) { state.business.orders.last { it.getInt("user_id") == me.id }.getLong("total_minor") })
    }

    @Test
    fun aBusinessMessageNotificationOpensItsThread() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = user("Fatuma Duka")
        val thread = state.addBusinessThread(me, "Duka la Mama")
        state.businessReply(thread, "Your order is ready")
        open(me)
        BusinessNotificationWork.schedule(app, thread, me.id)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitFor {
            // Each pass marks the constraints of every job under the unique work name as met,
            // until a notification appears under the id "business:<thread>".hashCode().
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("business-alert:${me.id}:$thread").get().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            notifications.getNotification("business:$thread".hashCode()) != null
        }
        scenario.close()
        // Relaunches from the notification's content intent, which should open the thread with the
        // seller's reply.
        scenario = ActivityScenario.launch(shadowOf(notifications.getNotification("business:$thread".hashCode()).contentIntent).savedIntent)
        compose.waitForText("Your order is ready")
    }

    @Test
    fun theOutboxSendsOnlyTheRowsOfThisSessionsToken() {
        val me = user("Gift Duka")
        val session = StubBackend.signedIn(me)
        val thread = state.addBusinessThread(me, "Duka la Baba")
        // Builds an outbox row in the stored shape, with its proof computed by businessProof from
        // the given token, in state pending.
        fun row(id: String, token: String?, body: String) = JSONObject().put("id", id).put("thread", thread).put("owner", me.id).put("proof", businessProof(token))
            .put("state", "pending").put("body", JSONObject().put("client_id", id).put("body", body).put("media_ids", JSONArray()))
        // Row "a" carries the current session token and row "b" another one; both belong to the
        // same owner and thread.
        runBlocking { app.history.save("business-outbox", JSONObject().put("items", JSONArray().put(row("a", session.token, "Mine")).put(row("b", "an earlier token", "Not mine"))), me.id) }
        val result = runBlocking { TestListenableWorkerBuilder<BusinessOutboxWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val sent = thread.let { synchronized(state) { state.businessThreads.getValue(it).getJSONArray("messages").toString() } }
        assertTrue("Mine" in sent && "Not mine" !in sent)
        val left = runBlocking { app.history.read("business-outbox", me.id) }!!.getJSONArray("items")
        // Only "a" is sent and removed; "b" stays, still pending, and its body never reaches the
        // server.
        assertEquals(1, left.length())
        assertEquals("b", left.getJSONObject(0).getString("id"))
        assertEquals("pending", left.getJSONObject(0).getString("state"))
    }

    @Test
    fun businessLinksOpenOnlyCanonicalStoresProductsAndOrdersOfThisServer() {
        val origin = "https://shop.example:8443/"
        val id = "3f2b8c1e-4d5a-4e6f-8a7b-9c0d1e2f3a4b"
        // The https form must match the origin's host and port exactly.
        assertEquals(BusinessDestination(business = id), businessLink("https://shop.example:8443/business/$id", origin))
        assertEquals(BusinessDestination(business = id, product = id), businessLink("replica://business/$id/product/$id", origin))
        assertEquals(BusinessDestination(order = id), businessLink("replica://order/$id", origin))
        // Another host or port, a query, or an id not in its canonical form opens nothing.
        listOf("https://other.example:8443/business/$id", "https://shop.example/business/$id", "replica://business/$id?x=1",
            "replica://business/${id.uppercase()}", "replica://order/$id/more").forEach { assertEquals(null, businessLink(it, origin)) }
    }

    @Test
    fun aBusinessTakingNoQuestionsCannotBeMessagedAndARefusedStoreIsForgotten() {
        val me = user("Hamisi Duka")
        val quiet = state.addBusiness("Kilwa Salt", "Food", canInquire = false)
        open(me, "replica://business/${quiet.getString("id")}")
        reach("Kilwa Salt")
        // A business created with canInquire = false shows a disabled Message button.
        compose.onAllNodes(hasText("Message") and hasClickAction()).onLast().assertIsNotEnabled()
        // The store goes: its saved copy is emptied, so no later outage can show it.
        synchronized(state) { state.business.businesses.remove(quiet) }
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("This business is not available.")
        compose.waitFor { runBlocking { app.history.read("business-cache:businesses/${quiet.getString("id")}", me.id) }?.length() == 0 }
    }

    @Test
    fun aStoreSeenBeforeOpensOfflineFromItsSavedCopyWithItsActionsOff() {
        val me = user("Jabiri Duka")
        val (business, _, _) = store("Kigoma Palm Oil")
        val id = business.getString("id")
        val seen = ask(me, "GET", "businesses/$id")
        // Nothing answers at the app's server now: the phone is offline.
        System.setProperty("replica.origin", "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        StubBackend.signedIn(me)
        // Seeds the cache with the store details fetched while online, under the key the app
        // reads.
        runBlocking { app.history.save("business-cache:businesses/$id", seen, me.id) }
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("replica://business/$id")))
        compose.waitForText("Offline \u00b7 saved details")
        reach("Kigoma Palm Oil")
        // While showing saved details, Follow is disabled.
        compose.onAllNodes(hasText("Follow") and hasClickAction()).onLast().assertIsNotEnabled()
    }

    @Test
    fun aReadyOrderIsTakenAsDeliveredThenCompleted() {
        val me = user("Kassim Duka")
        val (business, basket, _) = store("Tabora Honey")
        val order = placedOrder(me, business, basket)
        // The seller moves the order to "ready" first, which offers the buyer "Mark as delivered".
        state.sellerMoves(order.getString("id"), "ready")
        open(me, "replica://order/${order.getString("id")}")
        press("Mark as delivered")
        press("Mark as completed")
        reach("Completed by the buyer")
        // Once the order is completed, neither the receipt upload nor any "Mark as" action
        // remains.
        assertTrue(!shows("Upload receipt") && !shows("Mark as"))
    }
}
