package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Steps on the app's screens that several tests take, as a person takes them. */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The app's notices (mini alerts) as they show: each passes in three seconds of the screen's clock,
 * which the tests run fast, so they are kept here to be waited for.
 */
fun ReplicaApp.notices(): List<String> = CopyOnWriteArrayList<String>().also { seen ->
    CoroutineScope(Dispatchers.Unconfined).launch { miniAlerts.state.collect { alert -> alert?.let { seen += it.text } } }
}

fun ComposeTestRule.waitForNotice(notices: List<String>, text: String) =
    runCatching { waitFor { notices.any { text in it } } }.getOrElse { throw AssertionError("\"$text\" not among the notices $notices", it) }

/** Waits for a condition outside the screen, letting the app's main thread run meanwhile. */
fun ComposeTestRule.waitFor(timeout: Long = 20_000, condition: () -> Boolean) = waitUntil(timeout) { waitForIdle(); condition() }

fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

// Scrolls to the text first where it sits in a scrolling list.
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/**
 * A link opened while the app runs: Android hands it to the running MainActivity (single task) as a new intent,
 * here a copy of the one it runs on with the link for data, as the test's scenario knows its activity by that intent.
 */
fun ActivityScenario<MainActivity>.deliver(link: String) =
    onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent).setData(Uri.parse(link))) }

/** A phone with no account yet opens on the intro: Skip leads to the sign-in form. */
fun ComposeTestRule.skipIntro() {
    waitForText("Skip")
    onNodeWithText("Skip").performClick()
    waitForText("Email or Ciao ID")
}

fun ComposeTestRule.agree() =
    onNode(hasContentDescription("Agree to Ciao’s terms and acknowledge its privacy and safety notices")).performClick()

/** Signs in from the first step of the form. */
fun ComposeTestRule.signIn(identifier: String, password: String) {
    type("Email or Ciao ID", identifier)
    agree()
    tap("Continue")
    type("Password", password)
    tap("Continue")
}

/** An open chat shows its composer; the list's row may show the chat's last message too. */
fun ComposeTestRule.waitForComposer() = waitFor { onAllNodes(hasSetTextAction() and hasText("Message")).fetchSemanticsNodes().isNotEmpty() }
