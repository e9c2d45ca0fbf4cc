/*
 * Covers the document workspace and shares coming in from other apps. The first two tests attach a
 * file to a server message with state.attach and open it from the chat. They save a copy through
 * the document picker, which the test answers with a FileProvider uri into the cache, and then
 * check the written file. The text test also attaches the edited copy and finds it in the server's
 * library. The share test launches MainActivity with an ACTION_SEND intent and checks the message
 * that arrives. The last test calls incomingShare directly to pin its limits on files and text.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tz.co.julio.replica.stubs.device.PdfPageStandIn
import tz.co.julio.replica.stubs.device.PdfRendererStandIn
import tz.co.julio.replica.stubs.server.attach

/** A chat's document opened in the workspace, and files and text shared into the app from another app. */
@RunWith(RobolectricTestRunner::class)
class DocumentShareTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()

    /**
     * Display names are the address's local part with a capital first letter, such as Otieno,
     * which the share test taps.
     */
    private fun users(me: String, other: String) =
        listOf(me, other).map { state.addUser(it.substringBefore('@').replaceFirstChar(Char::uppercase), it, "+2557${it.hashCode().toString().takeLast(8)}", "$it-secret") }

    // A file of the phone as another app hands it over.
    private fun phoneFile(name: String, text: String) =
        FileProvider.getUriForFile(app, "tz.co.julio.replica.files", File(app.cacheDir, "phone/$name").apply { parentFile!!.mkdirs(); writeText(text) })

    @Test
    fun aTextIsEditedSavedAsHtmlAndItsCopyAttachedToTheDraft() {
        val (me, other) = users("imani@docs.example", "juma@docs.example")
        val chat = state.addConversation("Budget", listOf(me.email, other.email))
        // The attachment's bytes are what the workspace opens and shows.
        state.attach(state.addMessage(chat, other.email, "The notes"), "notes.txt", "text/plain", "Roads: 40".toByteArray())
        StubBackend.signedIn(me)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap("Budget")
        compose.waitForText("notes.txt")
        compose.onNodeWithContentDescription("Open document").performClick()
        // Up to 30 seconds, since the document is fetched before it shows.
        compose.waitForText("Roads: 40", 30_000)
        compose.tap("Edit")
        // The new text holds &, < and >, so the HTML save must escape them.
        compose.onNode(hasSetTextAction() and hasText("Roads: 40")).performTextReplacement("Roads: 45 & <bridges>")
        // Saved as HTML where the person picks.
        compose.tap("HTML")
        compose.tap("Save copy")
        // The parent folder is created so the app can write to the uri built from this path.
        val saved = File(app.cacheDir, "picked/notes.html").apply { parentFile!!.mkdirs() }
        // Waits until the app has started an activity for a result, the picker, before answering
        // it.
        compose.waitFor { var started = false; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }; started }
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // The suggested title replaces the .txt extension with .html.
            assertEquals("notes.html", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            // Answering RESULT_OK with a uri to saved gives the app the place to write.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", saved)))
        }
        compose.waitForNotice(notices, "Document saved.")
        // In the saved file, & became &amp; and the angle brackets became &lt; and &gt;, inside a
        // pre block.
        assert("<pre>Roads: 45 &amp; &lt;bridges&gt;</pre>" in saved.readText())
        // The edited text goes up as a copy into the chat's draft.
        compose.tap("Attach copy")
        compose.waitForNotice(notices, "Copy attached to your draft.")
        // The library holds an upload owned by this user with the edited text unescaped, so the
        // attached copy is the plain text.
        compose.waitFor(30_000) { synchronized(state) { state.library.values.any { (owner, file) -> owner == me.id && String(file.bytes) == "Roads: 45 & <bridges>" } } }
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfPageStandIn::class])
    fun aPdfShowsPageByPageAndAPageIsSavedAsAnImage() {
        val (me, other) = users("subira@docs.example", "hamisi@docs.example")
        val chat = state.addConversation("Survey", listOf(me.email, other.email))
        // The content declares two pages and a count of 2, matching the 1 / 2 counter the test
        // waits for.
        val pages = "<< /Type /Page /MediaBox [0 0 612 792] >> << /Type /Page /MediaBox [0 0 612 792] >> << /Type /Pages /Count 2 >>"
        state.attach(state.addMessage(chat, other.email, "The map"), "map.pdf", "application/pdf", "%PDF-1.4\n$pages\n%%EOF".toByteArray())
        StubBackend.signedIn(me)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap("Survey")
        compose.waitForText("map.pdf")
        compose.onNodeWithContentDescription("Open document").performClick()
        compose.waitForText("1 / 2", 30_000)
        compose.tap("Next")
        compose.waitForText("2 / 2")
        // Waits for the page image described as Page 2, not only for the counter to change.
        compose.waitFor { compose.onAllNodes(hasContentDescription("Page 2")).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("PNG")
        compose.tap("Save copy")
        val saved = File(app.cacheDir, "picked/map.png").apply { parentFile!!.mkdirs() }
        compose.waitFor { var started = false; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }; started }
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals("map.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", saved)))
        }
        compose.waitForNotice(notices, "Document saved.")
        // A letter page fits 1440 pixels wide.
        assertEquals(1440, BitmapFactory.decodeFile(saved.path).width)
    }

    @Test
    fun aSharedFileAndTextGoToTheChosenChat() {
        val (me, other) = users("wanjiru@docs.example", "otieno@docs.example")
        // An untitled chat, which the share sheet lists under the other member's name.
        val chat = state.addConversation("", listOf(me.email, other.email))
        StubBackend.signedIn(me)
        // Carries both a file stream and text, and both must arrive in one message.
        val share = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, phoneFile("route.txt", "Take the ferry")).putExtra(Intent.EXTRA_TEXT, "The route")
        ActivityScenario.launch<MainActivity>(share)
        compose.waitForText("Share to Replica")
        // The chat shows in the list under the sheet too.
        compose.onNode(hasText("Otieno") and hasAnyAncestor(isDialog())).performClick()
        // Scrolls the first scrollable container in the dialog until Send is reachable, since the
        // sheet may be taller than the screen.
        compose.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(isDialog()))[0].performScrollToNode(hasText("Send"))
        compose.tap("Send")
        compose.waitForNotice(notices, "Shared")
        // single requires exactly one message; it must hold the text as its body and the file as
        // its only resource.
        val message = synchronized(state) { chat.messages.single() }
        assertEquals("The route", message.body)
        assertEquals("Take the ferry", String(message.resources.single().bytes))
    }

    @Test
    fun onlyContentFilesUpToFiveAndSomeTextMakeAShare() {
        val file = phoneFile("a.txt", "a")
        // Six uris, one over the five allowed, reject the whole share.
        val many = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(List(6) { file }))
        assertEquals(null, incomingShare(many))
        // A file uri into the app's own files folder is refused; only content uris make a share.
        assertEquals(null, incomingShare(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(File(app.filesDir, "session")))))
        // Text that is only blanks makes no share.
        assertEquals(null, incomingShare(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")))
        val shared = incomingShare(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file, file)).putExtra(Intent.EXTRA_TEXT, "x".repeat(9_000)))
        // The two copies of the same uri become one file, and 9,000 characters of text are cut to
        // the first 8,000.
        assertEquals(IncomingShare(listOf(file), "x".repeat(8_000)), shared)
    }
}
