// Stand-in for the app's backend, for tries and tests: the Sparks wallet. Each account's balance,
// its welcome trial and paid access, the catalogue of capabilities it may unlock with Sparks, months
// of access bought with Sparks (a request id counts once), and the extras the account holds.
package tz.co.julio.replica.stubs.server

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.device.PlayBillingStandIn
import tz.co.julio.replica.stubs.server.StubState.User

// Months of access and their price in Sparks.
private val ACCESS_PLANS = listOf(1 to 100L, 3 to 270L, 12 to 960L)
private const val TRIAL_DAYS = 14L

// The capabilities on sale: id, name, price, status and the capabilities each grants. Only "ready"
// ones show in the app; one granting julio_ad_free is never sold in the app.
private val CATALOGUE = listOf(
    feature("replica-fade", "Fade rules", 40, "ready", "Open a chat and tap Fade.", "Choose a rule for the next message."),
    feature("sparks-assist", "Sparks Assist", 60, "ready", "Hold a message and choose Sparks Assist."),
    feature("voice-search", "Voice search", 50, "ready", "Search what was said in voice messages."),
    feature("bulk-bookmarks", "Collections", 30, "ready", "Save messages into collections."),
    feature("group-templates", "Group templates", 30, "ready", "Save a group's name, description and avatar, then start groups from it."),
    feature("group-insights", "Group insights", 30, "ready", "Admins see a group's member and message totals."),
    feature("meeting-highlights", "Meeting highlights", 30, "ready", "Save a recap in a call, then review it here."),
    feature("custom-reactions", "Custom reactions", 30, "ready", "Open Customise and choose a reaction pack."),
    feature("ad-free-days", "Ad-free days", 500, "ready", "Ad-free time is bought through access.").put("capabilities", JSONArray().put("julio_ad_free")),
    feature("avatar-lab", "Avatar lab", 80, "preparing"),
    feature("scheduled-messages", "Scheduled messages", 30, "ready", "Write a message, then choose Schedule above the composer."),
    feature("quick-replies", "Quick replies", 30, "ready", "Save replies, then insert one from a chat's tools."),
    feature("together-studio", "Together studio", 30, "ready", "Open Together and make a plan recur."),
)

// The choices of each expression extra, the first of each its default.
private val EXPRESSIONS = mapOf("custom-reactions" to mapOf("pack" to listOf("classic", "expressive", "studio")))

private fun feature(id: String, name: String, price: Long, status: String, vararg instructions: String) = JSONObject()
    .put("id", id).put("name", name).put("price_sparks", price).put("status", status)
    .put("capabilities", JSONArray().put(id)).put("instructions", JSONArray(instructions.toList()))

// An account's wallet beside User.sparks and User.extras: when its trial and paid access end, and the
// answers of the requests already handled by id.
class SparkAccount(val trialEnds: Instant, val playAccount: String) {
    var accessEnds: Instant? = null
    // An account of Ciao Pro, which the app serves only while its paid access runs; a try sets it.
    var pro = false
    // Extras turned on with access or the trial beside those unlocked, and those turned off.
    val on = HashSet<String>()
    val off = HashSet<String>()
    val requests = HashMap<String, Pair<Int, JSONObject>>()
    // The last run the server made of each capability for the account, by capability id (its status, target and
    // the official result's access_url); a try sets them.
    val runs = HashMap<String, JSONObject>()
    // The expression extras' saved choices by extra, and the revision they were saved at.
    val values = HashMap<String, JSONObject>()
    var revision = 0
}

// The server's Google Play setup: the subscription it sells and its base plans with the days each
// gives; closed (no product) until a try opens it. Verified purchase tokens are kept by user id.
object StubPlay {
    var product: String? = null
    val basePlans = linkedMapOf("monthly" to 30L, "yearly" to 365L)
    val verified = HashMap<String, Int>()
}

internal fun StubState.sparkAccount(user: User): SparkAccount = sparkAccounts.getOrPut(user.id) { SparkAccount(now().plus(Duration.ofDays(TRIAL_DAYS)), hex(16)) }

// The extras the account has on: those unlocked and those turned on, less those turned off.
internal fun StubState.extrasOn(user: User): Set<String> = sparkAccount(user).let { user.extras + it.on - it.off }

// Whole days left until the time, counting a part day as one.
private fun StubState.daysUntil(end: Instant) = ((Duration.between(now(), end).toMinutes() + 1439) / 1440).coerceAtLeast(0)

internal fun StubState.wallet(user: User): JSONObject {
    val account = sparkAccount(user)
    val wallet = JSONObject().put("balance", user.sparks).put("entitlements", JSONArray(user.extras.sorted()))
        .put("features", JSONArray(CATALOGUE.map { feature -> account.runs[feature.getString("id")]?.let { JSONObject(feature.toString()).put("last_run", it) } ?: feature }))
        .put("access_plans", JSONArray(ACCESS_PLANS.map { (months, sparks) -> JSONObject().put("months", months).put("sparks", sparks) }))
        .put("trial", JSONObject().put("active", account.trialEnds > now()).put("days_remaining", daysUntil(account.trialEnds)))
    account.accessEnds?.let { end ->
        wallet.put("access", JSONObject().put("active", end > now()).put("expires_at", end.toString()).put("days_remaining", daysUntil(end)))
    }
    return wallet
}

// The extras on, each with its choices (the saved ones, or the defaults), at the account's revision.
private fun StubState.expression(user: User): JSONObject {
    val account = sparkAccount(user)
    return JSONObject().put("revision", account.revision).put("pro_required", account.pro && account.accessEnds.let { it == null || it <= now() }).put("extras", JSONObject().apply {
        extrasOn(user).forEach { id ->
            val values = account.values[id] ?: JSONObject().apply { EXPRESSIONS[id]?.forEach { (key, allowed) -> put(key, allowed.first()) } }
            put(id, JSONObject(values.toString()).put("enabled", true))
        }
    })
}

/** Extends the account's access by days, from the later of now, its access and its trial. */
internal fun StubState.extendAccess(user: User, days: Long) {
    val account = sparkAccount(user)
    val start = listOfNotNull(now(), account.accessEnds, account.trialEnds).max()
    account.accessEnds = start.plus(Duration.ofDays(days))
}

// A voice message's transcripts by message id ({id, resource_id, status, text}). The speech model is a
// plain stand-in: a transcript waits as pending until the next look, then reads the file's name and size.
object StubTranscripts {
    val items = HashMap<Int, ArrayList<JSONObject>>()
    var ids = 0
}

private fun StubState.transcriptAnswer(route: String, user: User, input: JSONObject): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    if (parts.size !in 5..6 || parts[0] != "conversations" || parts[2] != "messages" || parts[4] != "transcript") return null
    val message = memberChat(parts[1], user)?.messages?.firstOrNull { it.id.toString() == parts[3] } ?: return 404 to message("This message is not available.")
    val items = StubTranscripts.items.getOrPut(message.id) { ArrayList() }
    when (route.substringBefore(' ') + " " + parts.drop(5).joinToString("/")) {
        "GET " -> items.filter { it.getString("status") == "pending" }.forEach { item ->
            val file = message.resources.first { it.id == item.getString("resource_id") }
            item.put("status", "ready").put("text", "Transcript stand-in: ${file.title}, ${(file.bytes.size + 1023) / 1024} KB of audio.")
        }
        "POST process" -> {
            val file = message.resources.firstOrNull { it.id == input.opt("resource_id")?.toString() && it.mime.startsWith("audio/") } ?: return 422 to message("Choose a voice file of this message.")
            items.removeAll { it.getString("resource_id") == file.id }
            items += JSONObject().put("id", ++StubTranscripts.ids).put("resource_id", file.id).put("status", "pending")
        }
        else -> return null
    }
    return 200 to JSONObject().put("items", JSONArray(items))
}

internal fun StubState.sparksAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    transcriptAnswer(route, user, input)?.let { return it }
    val account = sparkAccount(user)
    collectionsAnswer(route, user, input, query)?.let { return it }
    return when (route) {
        "GET sparks" -> 200 to wallet(user)
        "POST sparks/purchase" -> account.requests[input.optString("request_id")] ?: run {
            val feature = CATALOGUE.firstOrNull { it.getString("id") == input.optString("feature") && it.getString("status") == "ready" }
                ?: return 404 to message("This capability is not available.")
            val capabilities = feature.getJSONArray("capabilities")
            if ((0 until capabilities.length()).any { capabilities.getString(it) == "julio_ad_free" }) return 403 to message("This capability is not sold in the app.")
            val price = feature.getLong("price_sparks").toInt()
            if (feature.getString("id") !in user.extras) {
                if (user.sparks < price) return 422 to message("You need ${price - user.sparks} more Sparks.")
                user.sparks -= price
                user.extras += feature.getString("id")
            }
            (200 to wallet(user)).also { if (input.optString("request_id").isNotBlank()) account.requests[input.getString("request_id")] = it }
        }
        "POST sparks/access" -> account.requests[input.optString("request_id")] ?: run {
            val plan = ACCESS_PLANS.firstOrNull { it.first == input.optInt("months") } ?: return 422 to message("Choose one of the access plans.")
            if (user.sparks < plan.second) return 422 to message("You need ${plan.second - user.sparks} more Sparks.")
            user.sparks -= plan.second.toInt()
            extendAccess(user, plan.first * 30L)
            (200 to wallet(user)).also { if (input.optString("request_id").isNotBlank()) account.requests[input.getString("request_id")] = it }
        }
        "GET sparks/play" -> 200 to (StubPlay.product?.let { product ->
            JSONObject().put("enabled", true).put("product_id", product).put("account_id", account.playAccount).put("base_plans", JSONArray(StubPlay.basePlans.keys.toList()))
        } ?: JSONObject().put("enabled", false))
        "POST sparks/play/verify" -> {
            // Google's record of the token (the Play Developer API), which must be this app's, this
            // account's and the product's, and paid; a token counts for one account, once.
            val token = input.optString("purchase_token")
            val record = PlayBillingStandIn.record(token)?.takeIf { input.optString("package_name") == "tz.co.julio.replica" && it.optString("packageName") == "tz.co.julio.replica" }
                ?: return 422 to message("Google Play does not know this purchase.")
            val products = record.optJSONArray("productIds") ?: JSONArray()
            if ((0 until products.length()).none { products.getString(it) == StubPlay.product }) return 422 to message("This purchase is not the Sparks subscription.")
            if (record.optString("obfuscatedAccountId") != account.playAccount || StubPlay.verified[token].let { it != null && it != user.id }) return 403 to message("This purchase belongs to another account.")
            if (record.optInt("purchaseState") != 0) return 409 to message("Payment is still pending.")
            if (StubPlay.verified.put(token, user.id) == null) extendAccess(user, StubPlay.basePlans.values.first())
            // The server acknowledges the purchase with Google; the app never does.
            record.put("acknowledged", true)
            200 to wallet(user)
        }
        "GET transcription/feature" -> 200 to JSONObject().put("ready", true)
        "GET sparks/assist" -> 200 to JSONObject().put("ready", true)
        "POST sparks/assist" -> {
            // Only with the person's consent, for an account with access, a trial or the extra, and a
            // message only from a chat of theirs. The assistant is a plain stand-in: it reads the text back
            // in figures, as no model runs here.
            if (!input.optBoolean("consent")) return 422 to message("Sparks Assist needs your consent to read this text.")
            val wallet = wallet(user)
            if (wallet.optJSONObject("access")?.optBoolean("active") != true && !wallet.getJSONObject("trial").getBoolean("active") && "sparks-assist" !in user.extras) return 403 to message("Sparks Assist is not included in your plan.")
            val text = input.optString("text").trim()
            if (text.isEmpty() || text.length > 2000) return 422 to message("Send between 1 and 2000 characters.")
            if (input.has("message") && memberChat(input.optString("conversation"), user) == null) return 404 to message("This conversation is not available.")
            val words = text.split(Regex("\\s+")).size
            val sentences = text.split(Regex("[.!?]+")).count { it.isNotBlank() }
            200 to JSONObject().put("answer", "Your text has $words words in $sentences sentences.").put("sources", JSONArray())
        }
        "POST sparks/preferences" -> {
            val id = input.optString("feature")
            val feature = CATALOGUE.firstOrNull { it.getString("id") == id && it.getString("status") == "ready" } ?: return 404 to message("This extra is not available.")
            if (input.optBoolean("enabled")) {
                val wallet = wallet(user)
                val open = wallet.optJSONObject("access")?.optBoolean("active") == true || wallet.getJSONObject("trial").getBoolean("active")
                val capabilities = feature.getJSONArray("capabilities")
                if ((0 until capabilities.length()).any { capabilities.getString(it) == "julio_ad_free" } || (id !in user.extras && !open)) return 403 to message("Unlock this extra first.")
                account.on += id
                account.off -= id
            } else {
                account.on -= id
                account.off += id
            }
            200 to JSONObject().put("feature", id).put("enabled", input.optBoolean("enabled"))
        }
        "GET sparks/voice-search" -> {
            // Ready transcripts of the user's chats holding the query's words, newest first, 20 a page
            // before a transcript id; the score is the share of the words found.
            if ("voice-search" !in extrasOn(user)) return 403 to message("Turn on Voice search in Sparks first.")
            val words = query["query"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
            if (words.joinToString(" ").length < 2) return 422 to message("Search for at least 2 characters.")
            val before = query["before"]?.toIntOrNull() ?: Int.MAX_VALUE
            val found = conversations.filter { user.id in it.members }.flatMap { chat -> chat.messages.flatMap { message ->
                StubTranscripts.items[message.id].orEmpty().filter { it.getString("status") == "ready" && it.getInt("id") < before }.map { item ->
                    val text = item.getString("text").lowercase()
                    JSONObject().put("transcript_id", item.getInt("id")).put("message_id", message.id).put("source_id", message.id).put("group_id", 0)
                        .put("display_name", users.first { it.id == message.sender }.name).put("text", item.getString("text")).put("status", "ready")
                        .put("score", words.count { it in text } * 100 / words.size).put("can_engage", false)
                }
            } }.filter { it.getInt("score") > 0 }.sortedByDescending { it.getInt("transcript_id") }
            200 to JSONObject().put("messages", JSONArray(found.take(20))).put("before", if (found.size > 20) found[19].getInt("transcript_id") else 0)
        }
        "GET sparks/expression" -> 200 to expression(user)
        "PUT sparks/expression" -> {
            // Choices are saved on the revision they were loaded at; a newer one means another device changed them.
            if (input.optInt("revision") != account.revision) return 409 to message("Your choices changed on another device.")
            val id = input.optString("feature")
            val choices = EXPRESSIONS[id] ?: return 404 to message("This extra has no choices.")
            if (id !in extrasOn(user)) return 403 to message("Turn this extra on in Sparks first.")
            val values = input.optJSONObject("values") ?: JSONObject()
            if (choices.any { (key, allowed) -> values.optString(key) !in allowed }) return 422 to message("Choose one of the offered choices.")
            account.values[id] = JSONObject().apply { choices.keys.forEach { put(it, values.getString(it)) } }
            account.revision++
            200 to expression(user)
        }
        else -> null
    }
}
