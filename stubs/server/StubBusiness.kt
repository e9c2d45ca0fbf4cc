// Stand-in for the app's backend, for tries and tests: businesses. Discovery and search, stores with their
// products, variants, booking slots and collections, follows and their preferences, reports, carts,
// payment methods, checkout previews and orders with their states, receipts and support requests,
// quotations, and the buyer's threads with a business (kept in StubState.businessThreads with the push's).
package tz.co.julio.replica.stubs.server

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

private const val PAGE = 10
private val BUYER_MOVES = mapOf("confirmed" to "cancelled", "ready" to "delivered", "dispatched" to "delivered", "delivered" to "completed")

class StubBusiness {
    val businesses = ArrayList<JSONObject>()
    val products = ArrayList<JSONObject>()
    val collections = ArrayList<JSONObject>()
    // Followers of each business by user id, with their {muted, marketing_consent}.
    val follows = HashMap<String, HashMap<Int, JSONObject>>()
    val reports = ArrayList<JSONObject>()
    val carts = HashMap<String, JSONObject>()
    val orders = ArrayList<JSONObject>()
    val support = ArrayList<JSONObject>()
    val quotations = ArrayList<JSONObject>()
    val media = HashMap<String, JSONObject>()
}

private fun id() = UUID.randomUUID().toString()
private fun objects(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }

// A business with its payment methods: mobile money, and a card payment page.
fun StubState.addBusiness(name: String, category: String, canInquire: Boolean = true): JSONObject = synchronized(this) {
    JSONObject().put("id", id()).put("name", name).put("category", category).put("description", "$name, $category").put("location", "Arusha")
        .put("public_email", "hello@${name.lowercase().filter { it.isLetter() }}.example").put("allow_delivery", true).put("delivery_fee_minor", 300000)
        .put("can_inquire", canInquire).put("verified", true)
        .put("methods", JSONArray().put(method("mpesa", "M-Pesa", "mobile_money", JSONObject().put("till_number", "555123")))
            .put(method("card", "Card", "card_link", JSONObject().put("url", "https://pay.example/$name"))))
        .also { business.businesses += it }
}

private fun method(code: String, name: String, kind: String, details: JSONObject) = JSONObject().put("name", name).put("provider", name).put("kind", kind)
    .put("label", name).put("details", details).put("business_method", JSONObject().put("method_code", code).put("fixed_fee_minor", 0).put("percentage_fee", 0.0))

fun StubState.addCollection(business: JSONObject, name: String): JSONObject = synchronized(this) {
    JSONObject().put("id", id()).put("business_id", business.getString("id")).put("name", name).also { this.business.collections += it }
}

// A product (variants {name: stock}), a service or event (slot start times, each for two), in a collection or none.
fun StubState.addProduct(business: JSONObject, title: String, priceMinor: Long, kind: String = "product", variants: Map<String, Int> = emptyMap(),
    slots: List<String> = emptyList(), collection: JSONObject? = null): JSONObject = synchronized(this) {
    JSONObject().put("id", id()).put("business_id", business.getString("id")).put("title", title).put("description", "About $title").put("kind", kind)
        .put("price_minor", priceMinor).put("sale_price_minor", JSONObject.NULL).put("available", true).put("inquiry_only", false)
        .put("collection_id", collection?.getString("id") ?: JSONObject.NULL).put("media", JSONArray())
        .put("variants", JSONArray(variants.map { (name, stock) -> JSONObject().put("id", id()).put("name", name).put("available", stock) }))
        .put("slots", JSONArray(slots.map { JSONObject().put("id", id()).put("starts_at", it).put("capacity", 2).put("reserved", 0) }))
        .also { this.business.products += it }
}

// The business's quotation in a thread: lines {title, quantity, unit_minor} for one product.
fun StubState.quote(thread: String, product: JSONObject, quantity: Int, unitMinor: Long): JSONObject = synchronized(this) {
    JSONObject().put("id", id()).put("thread_id", thread).put("state", "sent").put("total_minor", quantity * unitMinor)
        .put("items", JSONArray().put(JSONObject().put("product_id", product.getString("id")).put("title", product.getString("title")).put("quantity", quantity).put("unit_minor", unitMinor)))
        .also { business.quotations += it }
}

// What the seller does with an order (confirm it, get it ready, dispatch it), told to the buyer's socket.
fun StubState.sellerMoves(order: String, state: String) = synchronized(this) {
    business.orders.first { it.getString("id") == order }.let { move(it, state, "seller") }
    publish("private-user.${business.orders.first { it.getString("id") == order }.getInt("user_id")}", "business.changed", JSONObject())
}

private fun StubState.move(order: JSONObject, state: String, by: String) {
    order.put("state", state)
    order.getJSONArray("events").put(JSONObject().put("state", state).put("label", "${state.replaceFirstChar { it.uppercase() }} by the $by").put("created_at", now().toString()))
}

// A business as one user sees it: following, muted and consent their own.
private fun StubState.view(b: JSONObject, user: User): JSONObject {
    val follow = business.follows[b.getString("id")]?.get(user.id)
    return JSONObject(b.toString()).apply { remove("methods") }.put("followers", business.follows[b.getString("id")]?.size ?: 0)
        .put("following", follow != null).put("muted", follow?.optBoolean("muted") ?: false)
        .put("marketing_consent", follow?.optBoolean("marketing_consent") ?: false)
}

// A page of the list after the cursor (an offset), and the cursor of the next page while there is one.
private fun page(items: List<JSONObject>, before: String?, key: String): JSONObject {
    val from = before?.toIntOrNull() ?: 0
    val shown = items.drop(from).take(PAGE)
    return JSONObject().put(key, JSONArray(shown)).put("before", if (from + PAGE < items.size) (from + PAGE).toString() else JSONObject.NULL)
}

private fun StubState.thread(id: String, user: User) = businessThreads[id]?.takeIf { it.getInt("user_id") == user.id }

internal fun StubState.businessAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    val data = business
    when (parts[0]) {
        "business-discovery" -> {
            val words = query["search"].orEmpty().trim()
            val found = data.businesses.filter { words.isBlank() || listOf("name", "category", "description").any { f -> it.getString(f).contains(words, true) } }
            return 200 to page(found.sortedBy { it.getString("name") }.map { view(it, user) }, query["before"], "businesses")
        }
        "business-media" -> {
            if (method != "POST") return null
            val file = input.opt("file") as? JSONObject ?: return 422 to message("Choose a file.")
            val item = JSONObject().put("id", id()).put("filename", file.getString("name")).put("mime", file.getString("type"))
            data.media[item.getString("id")] = item.put("url", "/api/mobile/v1/business-media/${item.getString("id")}")
            return 200 to JSONObject().put("media", item)
        }
        "business-threads" -> return threadAnswer(method, parts, user, input, query)
        "business-orders" -> return orderAnswer(method, parts, user, input, query)
        "businesses" -> {}
        else -> return null
    }
    val b = data.businesses.firstOrNull { it.getString("id") == parts.getOrNull(1) } ?: return 404 to message("This business is not available.")
    val bid = b.getString("id")
    val follows = data.follows.getOrPut(bid) { HashMap() }
    return when ("$method ${parts.drop(2).joinToString("/")}") {
        "GET " -> 200 to page(data.products.filter { it.getString("business_id") == bid }, query["before"], "products")
            .put("business", view(b, user)).put("collections", JSONArray(data.collections.filter { it.getString("business_id") == bid }))
        "POST follow" -> { follows.getOrPut(user.id) { JSONObject().put("muted", false).put("marketing_consent", false) }; 200 to JSONObject().put("business", view(b, user)) }
        "DELETE follow" -> { follows.remove(user.id); 200 to JSONObject().put("business", view(b, user)) }
        "POST preferences" -> {
            val follow = follows[user.id] ?: return 422 to message("Follow this business first.")
            follow.put("muted", input.optBoolean("muted")).put("marketing_consent", input.optBoolean("marketing_consent"))
            200 to JSONObject().put("business", view(b, user))
        }
        "POST reports" -> {
            if (input.optString("reason").isBlank()) return 422 to message("Choose a reason.")
            data.reports += JSONObject().put("business_id", bid).put("user_id", user.id).put("reason", input.getString("reason")).put("details", input.optString("details"))
            201 to JSONObject().put("reported", true)
        }
        "POST threads" -> {
            if (!b.getBoolean("can_inquire")) return 403 to message("This business is not taking questions.")
            val thread = businessThreads.values.firstOrNull { it.getInt("user_id") == user.id && it.optString("business_id") == bid }
                ?: businessThreads.getValue(addBusinessThread(user, b.getString("name"))).put("business_id", bid)
            200 to JSONObject().put("thread", thread)
        }
        "POST cart" -> {
            cartError(b, input)?.let { return 422 to message(it) }
            val cart = JSONObject(input.toString()).put("id", id()).put("user_id", user.id)
            data.carts[cart.getString("id")] = cart
            201 to JSONObject().put("cart", cart)
        }
        "GET checkout" -> 200 to JSONObject().put("methods", b.getJSONArray("methods"))
        "POST checkout/preview" -> checkout(b, user, input)?.let { 200 to JSONObject().put("checkout", it) } ?: (422 to message("This checkout is no longer available."))
        "POST orders" -> placeOrder(b, user, input)
        else -> if (method == "GET" && parts.size == 4 && parts[2] == "products") {
            val product = data.products.firstOrNull { it.getString("id") == parts[3] && it.getString("business_id") == bid } ?: return 404 to message("This product is not available.")
            200 to JSONObject().put("product", product).put("slots", product.getJSONArray("slots")).put("business", view(b, user))
        } else null
    }
}

private fun StubState.product(id: String?) = business.products.firstOrNull { it.getString("id") == id }

// A cart's lines must be this business's products in stock, 1 to 1000 each, with a free slot for a booking.
private fun StubState.cartError(b: JSONObject, cart: JSONObject): String? {
    val items = objects(cart.optJSONArray("items"))
    if (items.isEmpty()) return "Add something to the cart."
    for (line in items) {
        val product = product(line.optString("product_id"))?.takeIf { it.getString("business_id") == b.getString("id") } ?: return "This product is not available."
        val quantity = line.optInt("quantity")
        if (quantity !in 1..1000) return "Choose a quantity from 1 to 1000."
        if (product.getString("kind") == "product") {
            val variant = objects(product.getJSONArray("variants")).firstOrNull { it.getString("id") == line.optString("variant_id") } ?: return "Choose a variant."
            if (variant.getInt("available") < quantity) return "Only ${variant.getInt("available")} left."
        }
    }
    val slot = cart.optString("booking_slot_id").takeIf { it.isNotBlank() && it != "null" } ?: return null
    val free = bookingSlot(slot)?.let { it.getInt("reserved") < it.getInt("capacity") } ?: false
    return if (free) null else "This time is fully booked."
}

private fun StubState.bookingSlot(slot: String) = business.products.flatMap { objects(it.getJSONArray("slots")) }.firstOrNull { it.getString("id") == slot }

// The lines and totals of a cart or an accepted quotation with the chosen method and fulfillment.
private fun StubState.checkout(b: JSONObject, user: User, input: JSONObject): JSONObject? {
    val source = if (input.has("quotation_id")) business.quotations.firstOrNull { it.getString("id") == input.getString("quotation_id") && it.getString("state") == "sent" && thread(it.getString("thread_id"), user) != null }
        else business.carts[input.optString("cart_id")]?.takeIf { it.getInt("user_id") == user.id && it.getString("business_id") == b.getString("id") }
    source ?: return null
    val lines = objects(source.getJSONArray("items")).map { line ->
        val product = product(line.getString("product_id")) ?: return null
        val unit = if (line.has("unit_minor")) line.getLong("unit_minor") else product.optLong("price_minor")
        JSONObject().put("product_id", product.getString("id")).put("variant_id", line.opt("variant_id")).put("name", product.getString("title"))
            .put("title", product.getString("title")).put("quantity", line.getInt("quantity")).put("subtotal_minor", unit * line.getInt("quantity"))
    }
    val delivery = if (input.optString("fulfillment_method") == "delivery") b.getLong("delivery_fee_minor") else 0L
    return JSONObject().put("items", JSONArray(lines)).put("delivery_fee_minor", delivery)
        .put("total_minor", lines.sumOf { it.getLong("subtotal_minor") } + delivery).put("message", "Pay the seller directly; they confirm by hand.")
}

private fun StubState.placeOrder(b: JSONObject, user: User, input: JSONObject): Pair<Int, JSONObject> {
    business.orders.firstOrNull { it.getInt("user_id") == user.id && input.optString("request_id").isNotBlank() && it.optString("request_id") == input.optString("request_id") }
        ?.let { return 200 to JSONObject().put("order", it) }
    val method = objects(b.getJSONArray("methods")).firstOrNull { it.getJSONObject("business_method").getString("method_code") == input.optString("payment_method_code") }
        ?: return 422 to message("Choose a payment method.")
    val fulfillment = input.optString("fulfillment_method")
    if (fulfillment == "delivery" && input.optString("delivery_address").isBlank()) return 422 to message("Enter the delivery address.")
    val totals = checkout(b, user, input) ?: return 422 to message("This checkout is no longer available.")
    val slot = input.optString("booking_slot_id").takeIf { it.isNotBlank() }?.let { bookingSlot(it) ?: return 422 to message("Choose one service appointment.") }
    if (slot != null && slot.getInt("reserved") >= slot.getInt("capacity")) return 422 to message("This time is fully booked.")
    slot?.put("reserved", slot.getInt("reserved") + 1)
    business.carts.remove(input.optString("cart_id"))
    business.quotations.firstOrNull { it.getString("id") == input.optString("quotation_id") }?.put("state", "accepted")
    val order = JSONObject().put("id", id()).put("number", "ORD-${1001 + business.orders.size}").put("user_id", user.id).put("request_id", input.optString("request_id"))
        .put("business_id", b.getString("id")).put("business_name", b.getString("name")).put("business", JSONObject().put("id", b.getString("id")).put("name", b.getString("name")).put("category", b.getString("category")))
        .put("state", "confirmed").put("payment_state", "awaiting_payment").put("payment_method", method).put("fulfillment_method", fulfillment)
        .put("items", totals.getJSONArray("items")).put("total_minor", totals.getLong("total_minor")).put("receipts", JSONArray()).put("events", JSONArray())
        .put("created_at", now().toString())
    move(order, "confirmed", "seller")
    business.orders += order
    return 201 to JSONObject().put("order", order)
}

private fun StubState.orderAnswer(method: String, parts: List<String>, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val mine = business.orders.filter { it.getInt("user_id") == user.id }
    if (parts.size == 1) return if (method == "GET") 200 to page(mine.reversed(), query["before"], "orders") else null
    val order = mine.firstOrNull { it.getString("id") == parts[1] } ?: return 404 to message("This order is not available.")
    return when ("$method ${parts.drop(2).joinToString("/")}") {
        "GET " -> 200 to JSONObject().put("order", order)
        "GET support" -> 200 to JSONObject().put("requests", JSONArray(business.support.filter { it.getString("order_id") == order.getString("id") }))
        "POST support" -> {
            if (input.optString("body").trim().length < 3) return 422 to message("Describe the problem.")
            business.support.firstOrNull { it.getString("request_id") == input.optString("request_id") }?.let { return 200 to JSONObject().put("request", it) }
            val request = JSONObject().put("id", id()).put("order_id", order.getString("id")).put("request_id", input.optString("request_id"))
                .put("kind", input.optString("kind")).put("body", input.getString("body").trim()).put("state", "open")
            business.support += request
            201 to JSONObject().put("request", request)
        }
        "POST state" -> {
            if (BUYER_MOVES[order.getString("state")] != input.optString("state")) return 422 to message("This order can't move to that state.")
            move(order, input.getString("state"), "buyer")
            200 to JSONObject().put("order", order)
        }
        "POST receipts" -> {
            val file = business.media[input.optString("media_id")] ?: return 422 to message("Upload the receipt first.")
            if (order.getString("state") in setOf("cancelled", "completed")) return 422 to message("This order is closed.")
            order.getJSONArray("receipts").put(JSONObject().put("id", id()).put("filename", file.getString("filename")).put("media", file).put("state", "pending_review"))
            order.put("payment_state", "receipt_submitted")
            201 to JSONObject().put("order", order)
        }
        else -> null
    }
}

// A thread: its newest messages (older pages by the oldest id shown), the quotations sent in it; and what the buyer sends.
private fun StubState.threadAnswer(method: String, parts: List<String>, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val thread = parts.getOrNull(1)?.let { thread(it, user) } ?: return 404 to message("This chat is not available.")
    val messages = objects(thread.getJSONArray("messages")).mapIndexed { index, it -> if (it.has("id")) it else it.put("id", index + 1) }
    return when ("$method ${parts.drop(2).joinToString("/")}") {
        "GET " -> {
            val older = messages.filter { m -> query["before"]?.toIntOrNull()?.let { m.getInt("id") < it } ?: true }
            val shown = older.takeLast(20)
            200 to JSONObject().put("thread", JSONObject(thread.toString()).apply { remove("messages") }.put("name", thread.getString("business_name")).put("sequence", messages.size))
                .put("messages", JSONArray(shown)).put("has_more", older.size > shown.size).put("before", if (older.size > shown.size) shown.first().getInt("id").toString() else JSONObject.NULL)
                .put("quotations", JSONArray(business.quotations.filter { it.getString("thread_id") == thread.getString("id") }))
        }
        "POST read" -> { thread.put("read_sequence", input.optLong("sequence")); 200 to JSONObject().put("ok", true) }
        "POST messages" -> {
            val client = input.optString("client_id")
            messages.firstOrNull { client.isNotBlank() && it.optString("client_id") == client }?.let { return 200 to JSONObject().put("message", it) }
            val files = List(input.optJSONArray("media_ids")?.length() ?: 0) { business.media[input.getJSONArray("media_ids").getString(it)] ?: return 422 to message("This file is not available.") }
            if (input.optString("body").isBlank() && files.isEmpty()) return 422 to message("Write a message.")
            val message = JSONObject().put("id", messages.size + 1).put("client_id", client).put("body", input.optString("body")).put("from_business", false)
                .put("media", JSONArray(files)).put("created_at", now().toString())
            thread.getJSONArray("messages").put(message)
            201 to JSONObject().put("message", message)
        }
        else -> null
    }
}
