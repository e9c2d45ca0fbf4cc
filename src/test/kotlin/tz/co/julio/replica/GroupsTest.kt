/*
 * Exercises a group's post feed, opened from the group chat's details screen, together with group
 * invitations, against the in-process stub server. openPosts seeds two users and a titled
 * conversation, lets the caller add posts or comments under the state's lock, signs in, and
 * navigates Groups → chat → details → Group posts; scenario is set there, or directly in the
 * invitation test. Posts and comments are built straight into StubGroups with ids taken from the
 * shared counter, and each check reads those collections back under the same lock. show scrolls
 * every scrollable list until a row exists, since feeds and comment lists are longer than the
 * Robolectric screen.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.server.StubGroups
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.groupInvite
import tz.co.julio.replica.stubs.server.groups

/** A group's posts from its chat's details: pages, publishing, reposts, reactions, comments, and joining by invitation. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Runs before the fields below, which read the stub server and the application.
     */
    init {
        StubBackend.device()
    }

    /**
     * An empty rule: each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub server's live store, locked whenever a test reads or changes it while the app runs.
     */
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Set by openPosts or by the invitation test; helpers that reach the activity need it assigned
     * first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Amani's group with Zuri, opened from the Groups destination, its posts from the chat's details.
    private fun openPosts(tag: String, seed: (StubState.User, StubState.Conversation) -> Unit = { _, _ -> }): Triple<StubState.User, StubState.User, StubState.Conversation> {
        // The tag is part of both email addresses and the group title, keeping one test's data
        // apart from another's.
        val me = state.addUser("Amani Juma", "amani.$tag@groups.example", "+255715000001", "amani-secret-1")
        val other = state.addUser("Zuri Ali", "zuri.$tag@groups.example", "+255715000002", "zuri-secret-1")
        // A titled conversation, which is listed under the Groups destination and found by that
        // title.
        val group = state.addConversation("Study circle $tag", listOf(me.email, other.email))
        // The seed runs under the state's lock and before sign-in, so its posts exist when the
        // feed first loads.
        synchronized(state) { seed(other, group) }
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Groups")
        // More than one node can read Groups, so the first is clicked once any has appeared.
        compose.onAllNodesWithText("Groups").onFirst().performClick()
        compose.tap("Study circle $tag")
        compose.waitForComposer()
        // The details button is waited for before clicking; onNodeWithContentDescription fails if
        // the node is not yet there.
        compose.waitFor { compose.onAllNodesWithContentDescription("Group details").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Group details").performClick()
        compose.tap("Group posts")
        return Triple(me, other, group)
    }

    // A row further down a list: the list scrolls to it first.
    private fun show(text: String) = compose.waitFor {
        // Collected fresh on each poll, because lists appear and change as pages load.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Lists that do not contain the text throw while scrolling; runCatching ignores them so
        // every list still gets tried.
        repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Takes the next id from the shared counter (pre-incremented, so the first post gets the
     * counter's old value plus one) and appends the post to the store.
     */
    private fun post(author: StubState.User, group: StubState.Conversation, body: String, files: List<StubState.Resource> = emptyList()) =
        StubGroups.Post(++state.groups.ids, group.id, author.id, body, files, true, null, body).also { state.groups.posts += it }

    @Test
    fun theFeedPagesOlderPostsAndPublishesOneWithAFile() {
        // Seeds twelve posts, Note 01 through Note 12, with the number zero-padded by %02d.
        val (me, _, group) = openPosts("feed") { other, chat -> (1..12).forEach { post(other, chat, "Note %02d".format(it)) } }
        compose.waitForText("Note 12")
        // Before paging, an older post such as Note 02 is not shown while the newest one is.
        assertEquals(0, compose.onAllNodesWithText("Note 02").fetchSemanticsNodes().size)
        show("Older posts")
        compose.tap("Older posts")
        show("Note 02")

        compose.onNodeWithContentDescription("New post").performClick()
        compose.onNode(hasSetTextAction() and hasText("Post")).performTextInput("Weekend notes")
        // A 2048-byte file whose bytes cycle 0 to 255, written under the cache folder the
        // FileProvider authority below shares.
        val file = File(app.cacheDir, "picked/notes.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
        compose.tap("Add photos or videos")
        compose.waitForIdle()
        scenario.onActivity {
            // Takes the picker intent the app started and answers it with a content uri for that
            // file, as a gallery app would.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)))
        }
        // The button's count confirms one attachment was taken before publishing.
        compose.waitForText("Add photos or videos · 1")
        compose.tap("Publish")
        // On timeout, the semantics tree of every root is written into the error, so the failure
        // shows what the screen held.
        runCatching { compose.waitFor(30_000) { synchronized(state) { state.groups.posts.any { it.author == me.id && it.group == group.id } } } }.onFailure {
            val roots = compose.onAllNodes(isRoot())
            throw AssertionError((0 until roots.fetchSemanticsNodes().size).joinToString("\n") { i -> roots[i].printToString() }, it)
        }
        val published = synchronized(state) { state.groups.posts.single { it.author == me.id } }
        assertEquals("Weekend notes", published.body)
        // The resource title comes from the picked file's name.
        assertEquals("notes.pdf", published.resources.single().title)
        show("Weekend notes")
        compose.waitForText("notes.pdf")
    }

    @Test
    fun aPostIsPreviewedReactedToRepostedAndTheRepostDeleted() {
        // The seeded post carries one 16-byte PDF resource.
        val (me, _, group) = openPosts("repost") { other, chat -> post(other, chat, "Bus leaves at seven", listOf(StubState.Resource("route1", "route.pdf", "application/pdf", ByteArray(16)))) }
        compose.tap("route.pdf")
        // The preview shows the resource's MIME type.
        compose.waitForText("application/pdf")
        compose.tap("Close")
        compose.tap("React · 0")
        compose.tap("🎉")
        compose.waitForText("React · 1")
        // Reactions are keyed by user id, so the signed-in user's entry holds the chosen emoji.
        assertEquals("🎉", synchronized(state) { state.groups.posts.single { it.group == group.id && it.author != me.id }.reactions[me.id] })

        // With one reaction recorded, the button reads React · 1; Repost is reached after tapping
        // it again.
        compose.tap("React · 1")
        compose.tap("Repost")
        compose.waitForText("Reposted from Zuri Ali")
        val repost = synchronized(state) { state.groups.posts.single { it.author == me.id } }
        // The repost keeps a reference to the original post, so its body is the original's.
        assertEquals("Bus leaves at seven", repost.repostOf?.body)

        compose.onNodeWithContentDescription("Delete post").performClick()
        compose.tap("Delete")
        // Deleting removes the repost from the store; the original post stays.
        compose.waitFor { synchronized(state) { state.groups.posts.none { it.author == me.id } } }
        // The repost's header line disappears from the feed as well.
        compose.waitFor { compose.onAllNodesWithText("Reposted from Zuri Ali").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aQuickCommentGoesUnderThePost() {
        val (me, _, group) = openPosts("quick") { other, chat -> post(other, chat, "Exam on Friday") }
        compose.waitForText("Exam on Friday")
        compose.onNode(hasSetTextAction() and hasText("Write a comment")).performTextInput("Thanks for the reminder")
        compose.onNodeWithContentDescription("Send comment").performClick()
        // The count on the post rises to one once the server has the comment.
        compose.waitForText("Comments · 1")
        // The comment is matched to the group's only post by its post id.
        val comment = synchronized(state) { state.groups.comments.single { it.post == state.groups.posts.single { post -> post.group == group.id }.id } }
        assertEquals(me.id, comment.author)
        assertEquals("Thanks for the reminder", comment.body)
    }

    @Test
    fun aPostsCommentsAreLikedRepliedToFollowedAndReported() {
        lateinit var asked: StubGroups.Comment
        val (me, _, _) = openPosts("comments") { other, chat ->
            val post = post(other, chat, "Picnic on Sunday")
            // A top-level comment from the other member, its id taken from the same counter as
            // posts.
            asked = StubGroups.Comment(++state.groups.ids, post.id, null, other.id, "Who brings snacks?", null, "c1").also { state.groups.comments += it }
        }
        // Stickers come with the Sparks extra, which the test installs as a purchase would.
        synchronized(state) { me.extras += "dimensional-stickers" }
        scenario.onActivity { ViewModelProvider(it)[InboxModel::class.java].mutable.update { s -> s.copy(extras = JSONObject().put("dimensional-stickers", JSONObject().put("enabled", true))) } }
        compose.tap("Comments · 1")
        compose.waitForText("Who brings snacks?")
        compose.tap("Like · 0")
        compose.waitForText("Unlike · 1")
        // Likes hold user ids; after one like the set is exactly the signed-in user.
        assertEquals(setOf(me.id), synchronized(state) { asked.likes.toSet() })

        compose.onAllNodesWithText("Reply").onFirst().performClick()
        compose.waitForText("Replying to Zuri Ali")
        compose.onNode(hasSetTextAction() and hasText("Write a comment")).performTextInput("I will")
        compose.onNodeWithContentDescription("Send comment").performClick()
        compose.waitForText("Replies · 1")
        // The reply is stored as a comment with the asked comment as its parent.
        val reply = synchronized(state) { state.groups.comments.single { it.author == me.id && it.post == asked.post } }
        assertEquals(asked.id, reply.parent)

        // The reply trail: the comment opened on the way, then its replies.
        compose.tap("Replies · 1")
        // Opening the replies shows the parent comment as a trail line above its replies.
        compose.waitForText("↳ Zuri Ali: Who brings snacks?")
        // The Replies · 1 button goes once the trail is open.
        compose.waitFor { compose.onAllNodesWithText("Replies · 1").fetchSemanticsNodes().isEmpty() }
        // The first More menu on this screen belongs to the reply, which the report below is
        // checked against.
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        compose.tap("Report")
        // Notices are captured before reporting, so waitForNotice looks for the report's
        // confirmation against this earlier list.
        val notices = app.notices()
        compose.tap("Spam")
        compose.waitForNotice(notices, "Comment reported.")
        // The report record names the reply's id and carries the reason picked.
        assertEquals("spam", synchronized(state) { state.groups.reports.single { it.optInt("comment") == reply.id }.optString("reason") })

        // A sticker goes as a reply of its own under the comment the trail is on.
        compose.onNodeWithContentDescription("Stickers").performClick()
        compose.waitFor { compose.onAllNodesWithContentDescription("Sticker").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Sticker").onFirst().performClick()
        // A sticker is stored as a comment of its own, parented to the comment the trail is on.
        compose.waitFor { synchronized(state) { state.groups.comments.any { it.author == me.id && it.sticker == "motion-happy-cat" && it.parent == asked.id } } }
    }

    @Test
    fun anInvitationLinkJoinsTheGroupAndItsChatSaysWhoJoined() {
        // The joining user is not a member of the group, which holds only the other user.
        val me = state.addUser("Baraka Mushi", "baraka@invite.example", "+255715000003", "baraka-secret-1")
        state.addUser("Zuri Ali", "zuri@invite.example", "+255715000004", "zuri-secret-1")
        val group = state.addConversation("Choir", listOf("zuri@invite.example"))
        // The stub issues an invitation token for the group, placed into the deep link below.
        val token = state.groupInvite(group)
        StubBackend.signedIn(me)
        // Launching with a VIEW intent and the invite uri makes the app open the invitation
        // instead of the inbox.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("replica://group-invite/$token")))
        compose.waitForText("Choir")
        compose.tap("Join group")
        compose.waitForComposer()
        // On failure the InboxModel's current thread is written into the error, to show what the
        // chat held.
        runCatching { compose.waitForText("Baraka Mushi · Joined the group") }.onFailure {
            lateinit var thread: String
            scenario.onActivity { thread = ViewModelProvider(it)[InboxModel::class.java].state.value.thread.toString() }
            throw AssertionError(thread, it)
        }
        // Joining added the user to the group's members on the server.
        assertEquals(true, synchronized(state) { me.id in group.members })
    }
}
