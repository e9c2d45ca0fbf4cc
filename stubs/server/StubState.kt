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
    class User(val id: Int, val name: String, val email: String, val phone: String, val replicaId: String, val salt: ByteArray, val hash: ByteArray)
    class Message(val id: Int, val sender: Int, val body: String, val at: Instant)
    class Conversation(val id: String, val title: String, val members: List<Int>, val created: Instant) {
        val messages = ArrayList<Message>()
    }

    val users = ArrayList<User>()
    val conversations = ArrayList<Conversation>()
    // Bearer token to the signed-in user's id and the token's expiry in epoch seconds.
    val tokens = HashMap<String, Pair<Int, Long>>()
    private val random = SecureRandom()
    private var messageIds = 0
    // The realtime app key clients connect with, and the secret channel grants are signed with.
    val realtimeKey = "replica-stub"
    private val realtimeSecret = bytes(16)

    @Synchronized
    fun addUser(name: String, email: String, phone: String, password: String): User {
        require(user(email) == null) { "$email is already registered." }
        val id = users.size + 1
        val salt = bytes(16)
        // The Ciao ID is the name's letters and a number unique to the user, e.g. asha1001.
        val replicaId = name.lowercase().filter { it in 'a'..'z' }.take(12).ifEmpty { "ciao" } + (1000 + id)
        return User(id, name, email.trim().lowercase(), phone, replicaId, salt, hash(password, salt)).also { users += it }
    }

    @Synchronized
    fun addConversation(title: String, memberEmails: List<String>): Conversation {
        val members = memberEmails.map { requireNotNull(user(it)) { "No user $it." }.id }.distinct()
        // Ids are 26 upper-case letters and digits, the shape the app checks conversation ids against.
        val id = (1..26).map { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[random.nextInt(32)] }.joinToString("")
        return Conversation(id, title, members, now()).also { conversations += it }
    }

    @Synchronized
    fun addMessage(conversation: Conversation, senderEmail: String, body: String): Message {
        val sender = requireNotNull(user(senderEmail)) { "No user $senderEmail." }
        require(sender.id in conversation.members) { "$senderEmail is not in ${conversation.id}." }
        return Message(++messageIds, sender.id, body, now()).also { conversation.messages += it }
    }

    // Seed: {"users": [{name, email, phone, password}], "conversations": [{title, members: [email],
    // messages: [{from: email, body}]}]}
    fun seed(data: JSONObject) {
        fun objects(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
        objects(data.optJSONArray("users")).forEach {
            addUser(it.getString("name"), it.getString("email"), it.optString("phone"), it.getString("password"))
        }
        objects(data.optJSONArray("conversations")).forEach { chat ->
            val members = chat.getJSONArray("members")
            val conversation = addConversation(chat.optString("title"), List(members.length()) { members.getString(it) })
            objects(chat.optJSONArray("messages")).forEach { addMessage(conversation, it.getString("from"), it.getString("body")) }
        }
    }

    fun user(identifier: String): User? =
        users.firstOrNull { it.email.equals(identifier.trim(), true) || it.replicaId.equals(identifier.trim(), true) }

    fun user(id: Int): User = users.first { it.id == id }

    // The stored hash is compared in constant time.
    fun passwordMatches(user: User, password: String) = MessageDigest.isEqual(user.hash, hash(password, user.salt))

    // A new token valid for 30 days, with the user it signs in.
    @Synchronized
    fun signIn(user: User): JSONObject {
        val token = bytes(32).joinToString("") { "%02x".format(it) }
        val expires = now().epochSecond + 30L * 24 * 3600
        tokens[token] = user.id to expires
        return JSONObject().put("token", token).put("expires_at", expires).put("user", json(user))
    }

    fun json(user: User): JSONObject = JSONObject().put("id", user.id).put("name", user.name)
        .put("email", user.email).put("phone", user.phone).put("replica_id", user.replicaId)

    // Pusher's private-channel grant: the key, then the HMAC-SHA256 of "socket_id:channel" in hex.
    fun grant(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(realtimeSecret, "HmacSHA256")) }
        return "$realtimeKey:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // Pusher socket ids are two numbers joined by a dot.
    fun socketId() = "${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}"

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun bytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }
}
