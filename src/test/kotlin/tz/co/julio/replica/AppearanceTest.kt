/*
 * Exercises chat appearance under Robolectric with native graphics: themes chosen from Settings or
 * from inside a chat, photo wallpapers picked through the system picker, and the per-account
 * storage behind both. Each test builds users and conversations in StubBackend.server.state, signs
 * one in, drives MainActivity's Compose UI through the empty compose rule, and then checks the
 * result through app.session, ScopedChatThemes and LocalWallpapers. The init block runs before the
 * property initializers, because Kotlin runs them in source order, so the backend is prepared
 * before `state` reads it. The last two tests skip the UI and call the storage classes directly to
 * pin down account, token and lock rules.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Chat themes and photo wallpapers, for one chat or all chats, kept per account on this phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above `state`, which reads StubBackend.server.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * The rule launches no activity itself; each test starts MainActivity through
     * ActivityScenario, and the rule then finds whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * The notices that waitForNotice watches for the confirmation messages shown after Apply.
     */
    private val notices = app.notices()

    /**
     * Returns the existing account for an email or adds one, so calling it twice with the same
     * email never creates a duplicate; start relies on this when it looks up a user that a test
     * has already made. The name is the part before '@', the phone is built from the last 8
     * characters of the email's hashCode string, and the password is the email followed by
     * "-secret".
     */
    private fun user(email: String) = state.user(email) ?: state.addUser(email.substringBefore('@'), email, "+2556${email.hashCode().toString().takeLast(8)}", "$email-secret")

    /**
     * Signs in before the launch so that MainActivity opens already signed in; `let` drops the
     * session and returns the scenario.
     */
    private fun start(email: String) = StubBackend.signedIn(user(email)).let { ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)) }

    @Test
    fun aThemeChosenInSettingsAppliesToAllChats() {
        val me = user("zawadi@appearance.example")
        val chat = state.addConversation("Choir", listOf(me.email, user("baraka@appearance.example").email))
        start(me.email)
        compose.tap("Settings")
        compose.tap("Appearance")
        compose.tap("Tide")
        // From Settings there is no chat to choose: the theme goes to all chats.
        compose.waitForText("Applies to all chats on this phone.")
        compose.tap("Apply")
        compose.waitForNotice(notices, "Theme applied to all chats on this phone.")
        // With no older theme passed (null), the chat's key resolves to the all-chats choice, and
        // the display name "Tide" is stored as "tide".
        assertEquals("tide", app.session.effectiveChatTheme(null, wallpaperKey("data", chat.id)))
    }

    @Test
    fun aPhotoPickedInAChatBecomesThatChatsWallpaperOnly() {
        val me = user("neema@appearance.example")
        val chat = state.addConversation("Market day", listOf(me.email, user("jabari@appearance.example").email))
        val scenario = start(me.email)
        compose.tap("Market day")
        compose.waitForComposer()
        // Opens the background options for this chat, where the photo picker is offered.
        compose.onNodeWithContentDescription("Chat background").performClick()
        compose.tap("Choose photo")
        // The photo picker hands back a picture from the phone.
        val photo = File(app.cacheDir, "harbour.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitForText("Frame your chat wallpaper")
        // Polls until "Use photo" is enabled, because tapping it earlier would not register.
        compose.waitFor { runCatching { compose.onNodeWithText("Use photo").assertIsEnabled() }.isSuccess }
        compose.tap("Use photo")
        // In a chat the choice starts at this chat only.
        compose.tap("Apply")
        compose.waitForNotice(notices, "Theme applied to this chat only.")
        // The photo is stored only under this chat's key: the all-chats slot stays empty, the
        // session records an override for the chat, and no all-chats theme is set.
        val key = wallpaperKey("data", chat.id)
        assertNotNull(LocalWallpapers.read(app, key, me.id))
        assertNull(LocalWallpapers.read(app, ALL_CHATS_WALLPAPER, me.id))
        assertEquals(true, app.session.hasChatThemeOverride(key))
        assertFalse(app.session.hasAllChatsTheme)
    }

    @Test
    fun themesAreKeptPerAccountAndAChoiceForAllChatsReplacesEachChats() {
        val prefs = app.getSharedPreferences("appearance-rules", Context.MODE_PRIVATE)
        // Themes are scoped by the number given here, so 7 and 8 stand for two accounts sharing
        // one preferences file.
        val mine = ScopedChatThemes(prefs, 7)
        // Until a theme is configured, the chat's older theme shows.
        assertEquals("canopy", mine.effective("canopy", "sms:1"))
        mine.save("opal", "sms:1")
        // Saving "opal" for sms:1 overrides only that chat, while sms:2 still falls back to the
        // older "canopy".
        assertEquals("opal", mine.effective("canopy", "sms:1"))
        assertEquals("canopy", mine.effective("canopy", "sms:2"))
        // The default for all chats clears each chat's own choice and the older theme.
        mine.save(null, null)
        assertFalse(mine.hasOverride("sms:1"))
        // After the all-chats default is cleared to null, the older theme passed in is no longer
        // returned, so the result is null rather than "canopy".
        assertNull(mine.effective("canopy", "sms:1"))
        // Another account on the phone keeps its own.
        assertEquals("canopy", ScopedChatThemes(prefs, 8).effective("canopy", "sms:1"))
        // Saving "neon" for all chats is rejected with IllegalArgumentException, whereas "tide"
        // and "opal" were accepted.
        assertThrows(IllegalArgumentException::class.java) { mine.save("neon", null) }
        // The session saves only for the account still signed in with the same token.
        val session = StubBackend.signedIn(user("asali@appearance.example"))
        // A token other than the session's is refused with IllegalStateException, and nothing is
        // saved, as the next line's null result confirms.
        assertThrows(IllegalStateException::class.java) { session.setAllChatsTheme("tide", session.userId, "an older token") }
        assertNull(session.effectiveChatTheme(null))
    }

    @Test
    fun aPhotoWallpaperOpensOnlyForItsAccountWhileUnlocked() {
        val me = user("pendo@appearance.example")
        val session = StubBackend.signedIn(me)
        val photo = byteArrayOf(1, 2, 3)
        // Saving with a token other than the current session's throws; the same save with
        // session.token succeeds, and reading returns the exact bytes.
        assertThrows(IllegalStateException::class.java) { LocalWallpapers.save(app, ALL_CHATS_WALLPAPER, me.id, "an older token", photo) }
        LocalWallpapers.save(app, ALL_CHATS_WALLPAPER, me.id, session.token, photo)
        assertArrayEquals(photo, LocalWallpapers.read(app, ALL_CHATS_WALLPAPER, me.id))
        // With app lock enabled and the client locked, the saved photo reads as null even for its
        // own account.
        session.appLockEnabled = true
        session.clientLocked = true
        assertNull(LocalWallpapers.read(app, ALL_CHATS_WALLPAPER, me.id))
        session.clientLocked = false
        // Once a different user signs in, the first account's wallpaper reads as null, even though
        // the app is unlocked.
        StubBackend.signedIn(user("tatu@appearance.example"))
        assertNull(LocalWallpapers.read(app, ALL_CHATS_WALLPAPER, me.id))
    }
}
