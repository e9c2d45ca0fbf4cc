/*
 * Drives the personal feed on Robolectric: each UI test seeds users, follows and posts in the stub
 * server, signs one user in and launches the main activity. The activity normally opens on the
 * Feed tab; when start gets a view intent and feed is false, it opens wherever the post link
 * leads. Assertions poll the server state under its lock until the app's requests land, then check
 * the screen by text or by node counts. The last test calls the link, badge and seen-mark helpers
 * directly.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.addPost
import tz.co.julio.replica.stubs.server.follow

/** The personal feed from the Feed tab: pages, bookmarks and reactions, publishing, a post's comments, sharing, profiles and the badge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonalFeedTest {
    /**
     * This sits before the fields because Kotlin runs initialisers in order, and state reads
     * StubBackend.server.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * The stamp is unique per instance, so emails, file names and chat titles don't collide
     * between tests.
     */
    private val tag = System.nanoTime().toString(36)
    private val notices = app.notices()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The email is built from the lowercased first name and tag; every user made here shares the
     * same phone and password.
     */
    private fun user(name: String) = state.addUser(name, "${name.substringBefore(' ').lowercase()}.$tag@feed.example", "+255715000000", "feed-secret-1")

    /**
     * The default intent opens the app normally; a deep-link intent with feed false keeps whatever
     * screen the link opened.
     */
    private fun start(me: StubState.User, intent: Intent = Intent(app, MainActivity::class.java), feed: Boolean = true) {
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(intent)
        if (feed) compose.tap("Feed")
    }

    // The feed's list, scrolled to the post.
    private fun scrollTo(text: String) {
        // The list is found as the scrollable node containing a Harvest note post, so this helper
        // only works while such posts are on screen.
        val list = hasScrollToNodeAction() and hasAnyDescendant(hasText("Harvest note", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(list).performScrollToNode(hasText(text))
    }

    @Test
    fun theFeedPagesFollowedPostsKeepsABookmarkAndAReactionAndHidesOne() {
        val me = user("Asha Mollel")
        val friend = user("Juma Said")
        val stranger = user("Kito Mushi")
        state.follow(me, friend)
        // The 22 posts are numbered 1..22, and the test expects 22 to be shown first.
        val posts = (1..22).map { state.addPost(friend, "Harvest note $it") }
        // This post's author is not followed, so it must never appear.
        state.addPost(stranger, "Not followed")
        start(me)
        compose.waitForText("Harvest note 22")
        // The first page holds 20; the older ones come on request.
        scrollTo("Show older posts")
        compose.tap("Show older posts")
        scrollTo("Harvest note 1")
        assertEquals(0, compose.onAllNodes(hasText("Not followed")).fetchSemanticsNodes().size)
        scrollTo("Harvest note 22")
        compose.onAllNodesWithContentDescription("Bookmark")[0].performClick()
        compose.onAllNodesWithContentDescription("Like")[0].performClick()
        // The poll checks that both taps landed on the last post added, note 22, and that Like
        // stores the love reaction.
        compose.waitFor { synchronized(state) { me.id in posts.last().bookmarks && posts.last().reactions[me.id] == "love" } }
        compose.tap("Saved")
        // Saved lists only bookmarked posts, so 21 disappears and 22 stays.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Harvest note 21")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Harvest note 22")
        // A hidden post leaves the list.
        compose.onNodeWithContentDescription("Hide post").performClick()
        compose.waitForText("No posts yet.")
    }

    @Test
    fun aPostWithAPhotoIsPublished() {
        val me = user("Neema Kweka")
        start(me)
        compose.onNodeWithContentDescription("New post").performClick()
        compose.type("What's new?", "Our new bakery")
        compose.tap("Add photos")
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.rgb(200, 120, 30)) }
        val file = File(app.cacheDir, "picked/bakery-$tag.jpg").apply { parentFile!!.mkdirs(); outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        // This waits for idle so the picker launch is recorded before the picker is answered.
        compose.waitForIdle()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)))
        }
        // The composer's count label confirms that the picked photo arrived.
        compose.waitForText("1 photos")
        compose.tap("Post")
        // The photo is reviewed, uploaded, then named by the post.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Done")
        compose.waitFor(30_000) { synchronized(state) { state.personal.posts.any { it.author == me.id } } }
        val post = synchronized(state) { state.personal.posts.single { it.author == me.id } }
        assertEquals("Our new bakery", post.body)
        // The post must carry exactly one resource, stored as a JPEG.
        assertEquals("image/jpeg", post.resources.single().mime)
        compose.waitForText("Our new bakery")
    }

    @Test
    fun aPostTakesACommentAndALikeAndItsAuthorDeletesTheComment() {
        val me = user("Rehema Minja")
        val friend = user("Omari Bakari")
        state.follow(me, friend)
        val post = state.addPost(friend, "Sunset at the lake")
        start(me)
        compose.tap("Sunset at the lake")
        compose.waitForText("Comments")
        compose.type("Write a reply", "Beautiful colours")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { synchronized(state) { post.comments.any { it.body == "Beautiful colours" && it.user == me.id } } }
        // The last Like node on screen is tapped, and the poll expects a reaction from this user
        // on the post.
        compose.onAllNodesWithContentDescription("Like").onLast().performClick()
        compose.waitFor { synchronized(state) { me.id in post.reactions } }
        compose.onNodeWithContentDescription("More").performClick()
        compose.tap("Delete")
        // Deleting from the menu must leave the post with no comments on the server.
        compose.waitFor { synchronized(state) { post.comments.isEmpty() } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Beautiful colours")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aSharedPostOpensFromTheChat() {
        val me = user("Faraja Swai")
        val friend = user("Kassim Juma")
        state.follow(me, friend)
        state.addPost(friend, "Market day photos")
        val chat = state.addConversation("Family $tag", listOf(me.email, friend.email))
        start(me)
        compose.waitForText("Market day photos")
        compose.onNodeWithContentDescription("Share").performClick()
        compose.tap("Family $tag")
        // Elvis binds tighter than >, so a message without a reference counts as 0 and does not
        // match.
        compose.waitFor { synchronized(state) { chat.messages.any { it.reference?.optInt("personal_post_reference") ?: 0 > 0 } } }
        compose.tap("Chats")
        compose.tap("Family $tag")
        compose.tap("Shared post")
        compose.waitForText("Comments")
        compose.waitForText("Market day photos")
    }

    @Test
    fun aPostLinkOpensItsPostUnderUpdates() {
        val me = user("Upendo Massawe")
        val post = state.addPost(me, "Choir practice moved")
        // The link is the origin without its trailing slash, plus /p/ and the id, which is the web
        // form that personalPostLink accepts below.
        start(me, Intent(Intent.ACTION_VIEW, Uri.parse("${StubBackend.server.origin.trimEnd('/')}/p/${post.id}")).setClass(app, MainActivity::class.java), feed = false)
        compose.waitForText("Comments")
        compose.waitForText("Choir practice moved")
    }

    @Test
    fun aPersonIsFollowedAndTheirOwnNameComesBack() {
        val me = user("Tumaini Mrema")
        val friend = user("Zawadi Laizer")
        // The user's own name for the friend is set directly in the names map; the post shows the
        // author under that name.
        me.names[friend.id] = "Cousin Zawadi"
        // Audience everyone lets a user who doesn't follow the author open the post by its link.
        val post = state.addPost(friend, "Open to all", audience = "everyone")
        // Everyone's post opens by its link; the profile opens from its author.
        start(me, Intent(Intent.ACTION_VIEW, Uri.parse("${StubBackend.server.origin.trimEnd('/')}/p/${post.id}")).setClass(app, MainActivity::class.java), feed = false)
        compose.waitForText("Open to all")
        compose.tap("Cousin Zawadi")
        compose.tap("Follow")
        compose.waitFor { synchronized(state) { (me.id to friend.id) in state.personal.follows } }
        compose.waitForText("Unfollow")
        compose.tap("Use their own name")
        // Choosing their own name removes the entry from the map, and the real name shows again.
        compose.waitFor { synchronized(state) { friend.id !in me.names } }
        compose.waitForText("Zawadi Laizer")
    }

    @Test
    fun theFeedBadgeCountsNewPostsUntilTheFeedIsOpened() {
        val me = user("Baraka Shayo")
        val friend = user("Mwajuma Kimaro")
        state.follow(me, friend)
        repeat(3) { state.addPost(friend, "News $it") }
        start(me, feed = false)
        lateinit var model: InboxModel
        // The model comes from the activity's ViewModelProvider, so it is the same instance the
        // activity uses.
        scenario.onActivity { model = ViewModelProvider(it)[InboxModel::class.java] }
        // Three unseen posts give a feed count of 3 before the Feed tab is opened.
        compose.waitFor { model.updateCounts.state.value.feed == 3 }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("3")).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Feed")
        compose.waitForText("News 2")
        // Opening Feed resets the count to 0, and the 3 badge disappears.
        compose.waitFor { model.updateCounts.state.value.feed == 0 }
        assertTrue(compose.onAllNodes(hasText("3")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aPostGoneWhileOpenLeavesTheFeedOnClose() {
        val me = user("Jabiri Mollel")
        val friend = user("Sara Urio")
        state.follow(me, friend)
        val post = state.addPost(friend, "Garage sale Saturday")
        start(me)
        compose.tap("Garage sale Saturday")
        compose.waitForText("Comments")
        // The post is removed on the server, under the lock, while its detail screen is open.
        synchronized(state) { state.personal.posts.remove(post) }
        compose.onNodeWithContentDescription("Back").performClick()
        // Going back reloads the feed, which is now empty.
        compose.waitForText("No posts yet.")
    }

    @Test
    fun postLinksAndTheBadgeFollowTheirRules() {
        val origin = "https://replica.example/"
        assertEquals(42, personalPostLink("https://replica.example/p/42", origin))
        // The web path and the app scheme both give the same id.
        assertEquals(42, personalPostLink("replica://post/42", origin))
        // Another host, a query, a zero or an id past an Int are refused.
        listOf("https://other.example/p/42", "https://replica.example/p/42?x=1", "https://replica.example/p/0", "https://replica.example/p/9999999999")
            .forEach { assertEquals(null, personalPostLink(it, origin)) }
        // Counts over 99 show as 99+, and negative counts show as 0.
        assertEquals("99+", updateBadge(120))
        assertEquals("0", updateBadge(-3))
        // A lower value, 12, does not move the seen mark back from 40.
        assertEquals(40, advanceFeedSeen(40, 12))
    }
}
