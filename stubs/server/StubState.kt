// Stand-in for the app's backend, for tries and tests: the stub server's memory (users with hashed
// passwords, sign-in tokens, conversations and their messages) and the seed file that fills it.
package tz.co.julio.replica.stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubState {
    class User(val id: Int, var name: String, val email: String, var phone: String, val replicaId: String, var salt: ByteArray, var hash: ByteArray) {
        var emailVerified = false
        // Two-step sign-in: a code sent by email, or one of the unused recovery codes.
        var twoFactor = false
        val recoveryCodes = HashSet<String>()
        var firstName = name.substringBefore(' ')
        var lastName = name.substringAfter(' ', "")
        var username = ""
        // A Google sign-up has yet to choose its names and username.
        var profileRequired = false
        val preferences: JSONObject = JSONObject().put("phone_discoverable", true).put("share_phone_with_contacts", true)
            .put("allow_calls", true).put("share_status", true).put("availability", "around")
        // When the user last asked anything; presence counts from it.
        var seen: Instant? = null
        // The user's own view of chats by id: pinned, archived, hidden and deleted ones, and mutes
        // (epoch seconds they end, -1 until turned back on).
        val pinned = HashSet<String>()
        val archived = HashSet<String>()
        val hidden = HashSet<String>()
        val deleted = HashSet<String>()
        val muted = HashMap<String, Long>()
        // Sparks extras the account holds: none unless a test grants one, as a purchase would.
        val extras = HashSet<String>()
        // Organiser items (folders, saved searches, quick replies): {id, kind, name, data}.
        val organisers = ArrayList<JSONObject>()
        // The account's locks by target ("app"): a hash of each lock's password.
        val locks = HashMap<String, String>()
        // The profile card, the user's own names for other
        // users by id, the invitation code, who invited them (0 while no one) and their Sparks.
        var card: JSONObject? = null
        val names = HashMap<Int, String>()
        var invitation = ""
        var invitedBy = 0
        var sparks = 0
        var photo: Resource? = null
        // When the user asked to find phone numbers, and how many.
        val discoveries = ArrayList<Pair<Instant, Int>>()
    }
    // A one-use proof that expires (epoch seconds): an emailed code, a reset token, a Google nonce or a
    // browser flow's secret, for a user (0 while unknown) and the device that asked.
    class Pending(var user: Int, val secret: String, val device: String, val expires: Long)
    class Device(val id: Int, val name: String)
    class Mail(val to: String, val subject: String, val body: String)
    // A realtime socket: how to send it a message, and the channels it joined.
    class Listener(val send: (JSONObject) -> Unit) {
        val channels = HashSet<String>()
    }
    // The sequence is the message's place in its chat; the client id is the sender's queue id.
    class Message(val id: Int, val sender: Int, var body: String, val at: Instant, val sequence: Long, val clientId: String) {
        // Each member's reaction, when the sender last edited it, and whether it was forwarded here.
        val reactions = LinkedHashMap<Int, String>()
        var editedAt: Instant? = null
        var forwarded = false
        // Files sent with it, and its fade ({rule, expired}) when it is temporary.
        val resources = ArrayList<Resource>()
        var fade: JSONObject? = null
        // An open-once message's lease while a recipient has it open.
        var lease: String? = null
        // The sticker it is, if any.
        var sticker: String? = null
        // The personal post or Moment it shares (StubMoments.kt), as the fields the app reads.
        var reference: JSONObject? = null
    }
    class Resource(val id: String, val title: String, val mime: String, val bytes: ByteArray)
    class Conversation(val id: String, val title: String, val members: MutableList<Int>, val created: Instant) {
        val messages = ArrayList<Message>()
        // Each member's private cloud draft, by user id.
        val drafts = HashMap<Int, Draft>()
        var photo: Resource? = null
        // The lifespan new messages take unless they name one, and the shared-expiry collections.
        var fadePolicy: JSONObject? = null
        val fadeCollections = ArrayList<JSONObject>()
    }
    class Draft(var body: String = "", var revision: Int = 0, var updated: Instant? = null)
    // A message waiting for its time; it is posted by the first request after sendAt.
    class Scheduled(val id: Int, val user: Int, val conversation: Conversation, val body: String, val clientToken: String, val sendAt: Instant)

    val users = ArrayList<User>()
    val conversations = ArrayList<Conversation>()
    // Bearer token to the signed-in user's id and the token's expiry in epoch seconds.
    val tokens = HashMap<String, Pair<Int, Long>>()
    // Per token: the device it signed in, and the push token that device registered.
    val devices = HashMap<String, Device>()
    val pushes = HashMap<String, String>()
    // Tokens dropped by revoke, which then answer "Access revoked." rather than "Unauthenticated.".
    val revoked = HashSet<String>()
    // Sign-in codes and Google challenges and browser flows by their id, reset tokens by themselves.
    val codes = HashMap<String, Pending>()
    val resets = HashMap<String, Pending>()
    val nonces = HashMap<String, Pending>()
    val flows = HashMap<String, Pending>()
    // Every email sent; the body is just the code or the link.
    val mail = ArrayList<Mail>()
    val listeners = HashMap<String, Listener>()
    val scheduled = ArrayList<Scheduled>()
    var scheduledIds = 0
    // Message actions: deletions waiting to be committed by id, reply reminders, Moments Together,
    // reports, and forward answers by request id.
    val deletions = HashMap<String, JSONObject>()
    val reminders = ArrayList<JSONObject>()
    val moments = ArrayList<JSONObject>()
    val reports = ArrayList<JSONObject>()
    val forwards = HashMap<String, JSONObject>()
    // Tokens of the devices whose connection is paused, and Manager sessions {id, user_id, device_name, last_seen_at}.
    val pausedDevices = HashSet<String>()
    val managerSessions = ArrayList<JSONObject>()
    // Push (StubPush.kt): the data sent through FCM, to each FCM token; the newest message each user read from a
    // notification, by "user:conversation"; business threads, personal notices and group events by id.
    val fcm = ArrayList<Pair<String, JSONObject>>()
    val notificationReads = HashMap<String, Int>()
    val businessThreads = HashMap<String, JSONObject>()
    // Businesses, their stores and the buyers' orders (StubBusiness).
    val business = StubBusiness()
    val personalNotices = HashMap<String, JSONObject>()
    val groupEvents = ArrayList<JSONObject>()
    // The app release the stub serves (StubUpdates), none until a try publishes one.
    var release: StubRelease? = null
    // Uploads by id (StubUploads), the files each user uploaded by resource id, and whether chunked
    // uploads are offered (a test turns them off to be a server with the multipart request only).
    val uploads = HashMap<String, Upload>()
    val calls = StubCalls()
    // Each account's Sparks wallet by user id (StubSparks).
    val sparkAccounts = HashMap<Int, SparkAccount>()
    val library = HashMap<String, Pair<Int, Resource>>()
    var chunkedUploads = true
    // The personal feed, Moments and follows (StubMoments.kt).
    val personal = Personal()
    val googleClientId = "replica-stub.apps.googleusercontent.com"
    private var deviceIds = 0
    private val random = SecureRandom()
    private var messageIds = 0
    // The realtime app key clients connect with, and the secret channel grants are signed with.
    val realtimeKey = "replica-stub"
    private val realtimeSecret = bytes(16)
    private val linkSecret = bytes(16)

    @Synchronized
    fun addUser(name: String, email: String, phone: String, password: String): User {
        require(user(email) == null) { "$email is already registered." }
        val id = users.size + 1
        val salt = bytes(16)
        // The sign-in ID is the name's letters and a number unique to the user, e.g. asha1001.
        val replicaId = name.lowercase().filter { it in 'a'..'z' }.take(12).ifEmpty { "ciao" } + (1000 + id)
        return User(id, name, email.trim().lowercase(), phone, replicaId, salt, hash(password, salt)).also { users += it }
    }

    @Synchronized
    fun addConversation(title: String, memberEmails: List<String>): Conversation {
        val members = memberEmails.map { requireNotNull(user(it)) { "No user $it." }.id }.distinct()
        // Ids are 26 upper-case letters and digits, the shape the app checks conversation ids against.
        val id = (1..26).map { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[random.nextInt(32)] }.joinToString("")
        return Conversation(id, title, members.toMutableList(), now()).also { conversations += it }
    }

    @Synchronized
    fun addMessage(conversation: Conversation, senderEmail: String, body: String): Message {
        val sender = requireNotNull(user(senderEmail)) { "No user $senderEmail." }
        require(sender.id in conversation.members) { "$senderEmail is not in ${conversation.id}." }
        return post(conversation, sender, body)
    }

    // A new message, heard by the other members' sockets as a change to the chat. One made here (seeded,
    // forwarded) gets its own client id, as every client's message has one.
    @Synchronized
    fun post(conversation: Conversation, sender: User, body: String, clientId: String = ""): Message {
        val message = Message(++messageIds, sender.id, body, now(), (conversation.messages.lastOrNull()?.sequence ?: 0L) + 1, clientId.ifBlank { hex(16) })
        conversation.messages += message
        // A new direct message brings the chat back out of Archived.
        if (conversation.title.isBlank() && conversation.members.size == 2) conversation.members.forEach { user(it).archived -= conversation.id }
        changed(conversation, sender.id, JSONObject().put("kind", "message").put("message_id", message.id))
        pushMessage(conversation, sender, message)
        return message
    }

    // Seed: {"users": [{name, email, phone, password, email_verified?, two_factor?, recovery_codes?: [..]}],
    // "conversations": [{title, members: [email], messages: [{from: email, body}]}], "release"?: (StubUpdates)}
    fun seed(data: JSONObject) {
        fun objects(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
        objects(data.optJSONArray("users")).forEach {
            val user = addUser(it.getString("name"), it.getString("email"), it.optString("phone"), it.getString("password"))
            user.emailVerified = it.optBoolean("email_verified")
            user.twoFactor = it.optBoolean("two_factor")
            it.optJSONArray("recovery_codes")?.let { codes -> repeat(codes.length()) { i -> user.recoveryCodes += codes.getString(i) } }
        }
        objects(data.optJSONArray("conversations")).forEach { chat ->
            val members = chat.getJSONArray("members")
            val conversation = addConversation(chat.optString("title"), List(members.length()) { members.getString(it) })
            objects(chat.optJSONArray("messages")).forEach { addMessage(conversation, it.getString("from"), it.getString("body")) }
        }
        data.optJSONObject("release")?.let { publishRelease(it) }
    }

    fun user(identifier: String): User? =
        users.firstOrNull { it.email.equals(identifier.trim(), true) || it.replicaId.equals(identifier.trim(), true) }

    fun user(id: Int): User = users.first { it.id == id }

    // The stored hash is compared in constant time.
    fun passwordMatches(user: User, password: String) = MessageDigest.isEqual(user.hash, hash(password, user.salt))

    // A new token valid for 30 days, with the user it signs in; settings lists it as the named device.
    @Synchronized
    fun signIn(user: User, device: String = ""): JSONObject {
        val token = hex(32)
        val expires = now().epochSecond + 30L * 24 * 3600
        tokens[token] = user.id to expires
        devices[token] = Device(++deviceIds, device.ifBlank { "Unknown device" })
        return JSONObject().put("token", token).put("expires_at", expires).put("user", json(user))
    }

    fun json(user: User): JSONObject = JSONObject().put("id", user.id).put("name", user.name)
        .put("email", user.email).put("phone", user.phone).put("replica_id", user.replicaId)
        .put("email_verified", user.emailVerified).put("mfa_enabled", user.twoFactor)
        .put("phone_required", user.phone.isBlank()).put("profile_required", user.profileRequired)
        .apply { user.photo?.let { put("avatar_url", "/api/mobile/v1/avatars/${it.id}") } }

    @Synchronized
    fun setPassword(user: User, password: String) {
        user.salt = bytes(16)
        user.hash = hash(password, user.salt)
    }

    // Signs out the token's device, or (token null) every device of the user.
    @Synchronized
    fun drop(userId: Int, token: String? = null) {
        tokens.filter { it.value.first == userId && (token == null || it.key == token) }.keys.forEach {
            tokens.remove(it)
            devices.remove(it)
            pushes.remove(it)
        }
    }

    // What an administrator's revocation does: the user's tokens stop working, their requests are told
    // why, and the user's connected sockets hear it at once.
    @Synchronized
    fun revoke(userId: Int) {
        revoked += tokens.filter { it.value.first == userId }.keys
        drop(userId)
        publish("private-user.$userId", "platform.access.revoked", JSONObject())
    }

    // conversation.changed to each member's own channel but the one who made the change.
    fun changed(conversation: Conversation, by: Int, data: JSONObject) = conversation.members.filter { it != by }
        .forEach { publish("private-user.$it", "conversation.changed", JSONObject(data.toString()).put("conversation_id", conversation.id)) }

    // A Pusher event to every socket that joined the channel; Pusher sends the data as a JSON string.
    @Synchronized
    fun publish(channel: String, event: String, data: JSONObject) {
        val message = JSONObject().put("event", event).put("channel", channel).put("data", data.toString())
        listeners.values.filter { channel in it.channels }.forEach { runCatching { it.send(message) } }
    }

    @Synchronized
    fun send(to: String, subject: String, body: String) {
        mail += Mail(to, subject, body)
    }

    // The user with a Google account's email; a new one has no password or phone and picks a profile.
    @Synchronized
    fun googleUser(email: String, name: String): User = (user(email) ?: addUser(name.ifBlank { email.substringBefore('@') }, email, "", hex(16)).also {
        // An empty hash matches no password.
        it.hash = ByteArray(0)
        it.profileRequired = true
    }).also { it.emailVerified = true }

    // What the browser does at the end of Google's pages: the flow's poll then answers a session, once.
    @Synchronized
    fun completeGoogleBrowser(flow: String, email: String, name: String) {
        val pending = requireNotNull(flows[flow]?.takeIf { it.expires > now().epochSecond }) { "No Google flow $flow." }
        pending.user = googleUser(email, name).id
    }

    // Pusher's private-channel grant: the key, then the HMAC-SHA256 of "socket_id:channel" in hex.
    fun grant(socketId: String, channel: String): String = "$realtimeKey:" + hmac(realtimeSecret, "$socketId:$channel")

    // Signed links (email verification): the HMAC-SHA256 of the text, in hex.
    fun sign(text: String): String = hmac(linkSecret, text)

    private fun hmac(secret: ByteArray, text: String): String =
        hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray()))

    // Bytes in lower-case hex; random hex of the given number of bytes; a 6-digit code.
    fun hex(data: ByteArray) = data.joinToString("") { "%02x".format(it) }

    fun hex(size: Int) = hex(bytes(size))

    fun code() = "%06d".format(random.nextInt(1_000_000))

    // Pusher socket ids are two numbers joined by a dot.
    fun socketId() = "${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}"

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun bytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }
}
