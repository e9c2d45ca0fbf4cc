package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The backend path of each route: a thread, an order, the orders, a product, a store, or discovery.
internal fun businessPath(dest: BusinessDestination): String = when {
    dest.thread != null -> "business-threads/${dest.thread}"
    dest.order != null -> "business-orders/${dest.order}"
    dest.orders -> "business-orders"
    dest.product != null -> "businesses/${dest.business}/products/${dest.product}"
    dest.business != null -> "businesses/${dest.business}"
    else -> "business-discovery"
}

// Loads the route's content; more asks for the next page of its list.
internal suspend fun loadBusiness(
    path: String, model: InboxModel, dest: BusinessDestination, loading: MutableState<Boolean>, search: MutableState<String>,
    data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>, more: Boolean = false,
) = businessContentLoad(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error, more)

internal fun loadBusiness(
    scope: CoroutineScope, path: String, model: InboxModel, dest: BusinessDestination, loading: MutableState<Boolean>, search: MutableState<String>,
    data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>, more: Boolean = false,
) {
    scope.launch { loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error, more) }
}

internal fun refreshBusiness(
    scope: CoroutineScope, path: String, model: InboxModel, dest: BusinessDestination, loading: MutableState<Boolean>, search: MutableState<String>,
    data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>,
) = loadBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)

internal suspend fun reloadAction(
    path: String, model: InboxModel, dest: BusinessDestination, loading: MutableState<Boolean>, search: MutableState<String>,
    data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>,
) = loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)

internal suspend fun refreshAction(
    path: String, model: InboxModel, dest: BusinessDestination, loading: MutableState<Boolean>, search: MutableState<String>,
    data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>,
) = loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)

internal suspend fun scrollToTopAction(list: LazyListState) = list.scrollToItem(0)

// The store menu's Activity: the buyer's orders.
internal fun menuItemSelected(activity: MainActivity, storeMenu: MutableState<Boolean>, data: MutableState<JSONObject>) {
    storeMenu.value = false
    ViewModelProvider(activity)[InboxModel::class.java].setBusinessDestination(BusinessDestination(orders = true))
}

// The route's state holders, read and written by the store's fragments.
internal fun quantityOf(state: MutableState<String>) = state.value
internal fun selectedVariantOf(state: MutableState<String>) = state.value
internal fun slotOf(state: MutableState<String>) = state.value
internal fun setCheckout(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun setStoreTab(state: MutableState<String>, value: String) { state.value = value }
internal fun getCollection(state: MutableState<String>) = state.value
internal fun setCollection(state: MutableState<String>, value: String) { state.value = value }
internal fun isBusy(state: MutableState<Boolean>) = state.value
internal fun isOffline(state: MutableState<Boolean>) = state.value

// Runs a business action with the busy flag up; a failure shows as the route's error.
private suspend fun businessAction(busy: MutableState<Boolean>, error: MutableState<String?>, action: suspend () -> Unit) {
    busy.value = true
    try {
        action()
        error.value = null
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = userMessage(e)
    } finally {
        busy.value = false
    }
}

// Ask the seller: opens (or starts) the buyer's thread with the business, about the product when one is shown.
internal suspend fun openBusinessInquiry(model: InboxModel, dest: BusinessDestination, busy: MutableState<Boolean>, error: MutableState<String?>) =
    businessAction(busy, error) {
        val thread = model.api.call("businesses/${dest.business}/threads", "POST", json("product_id" to dest.product)).getJSONObject("thread")
        model.setBusinessDestination(BusinessDestination(thread = thread.getString("id")))
    }

// The store header's Follow: follows, or stops following, then reloads the store.
internal suspend fun secondaryAction(
    model: InboxModel, dest: BusinessDestination, b: JSONObject, busy: MutableState<Boolean>, consent: MutableState<Boolean>, path: String,
    loading: MutableState<Boolean>, search: MutableState<String>, data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>, product: MutableState<JSONObject?>, storeMuted: MutableState<Boolean>, error: MutableState<String?>,
) {
    businessAction(busy, error) { model.api.call("businesses/${b.getString("id")}/follow", if (b.optBoolean("following")) "DELETE" else "POST") }
    loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
}

internal suspend fun updateBusinessPreferences(
    model: InboxModel, dest: BusinessDestination, busy: MutableState<Boolean>, storeMuted: MutableState<Boolean>, consent: MutableState<Boolean>,
    preferences: MutableState<Boolean>, path: String, loading: MutableState<Boolean>, search: MutableState<String>, data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>, error: MutableState<String?>,
) {
    businessAction(busy, error) {
        model.api.call("businesses/${dest.business}/preferences", "POST", json("muted" to storeMuted.value, "marketing_consent" to consent.value))
        preferences.value = false
    }
    loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
}

internal suspend fun submitBusinessReport(
    model: InboxModel, dest: BusinessDestination, reason: MutableState<String>, detail: MutableState<String>, reporting: MutableState<Boolean>,
    error: MutableState<String?>,
) = businessAction(mutableStateOf(false), error) {
    model.api.call("businesses/${dest.business}/reports", "POST", json("reason" to reason.value, "details" to detail.value.trim()))
    reporting.value = false
    detail.value = ""
}

// A buyer's move of the order's state, then the order reloads.
internal suspend fun changeBusinessOrder(model: InboxModel, order: JSONObject, state: String) =
    model.api.call("business-orders/${order.getString("id")}/state", "POST", json("state" to state))

internal suspend fun InboxModel.placeBusinessOrder(business: String, body: JSONObject): JSONObject =
    api.call("businesses/$business/orders", "POST", body).getJSONObject("order")

// A photo or PDF for a thread's next message.
internal suspend fun uploadAttachment(
    model: InboxModel, dest: BusinessDestination, activity: MainActivity, busy: MutableState<Boolean>, transfer: MutableState<UploadProgress?>,
    media: MutableState<List<JSONObject>>, error: MutableState<String?>, uri: Uri,
) = businessAction(busy, error) {
    try {
        val upload = model.api.upload(activity, uri, path = "business-media", onProgress = { transfer.value = it })
        media.value = media.value + upload.getJSONObject("media")
    } finally {
        transfer.value = null
    }
}

// The payment receipt of an order: uploaded, attached to the order for the seller's review, then the order reloads.
internal suspend fun uploadReceipt(
    order: String, model: InboxModel, dest: BusinessDestination, activity: MainActivity, busy: MutableState<Boolean>, transfer: MutableState<UploadProgress?>,
    path: String, loading: MutableState<Boolean>, search: MutableState<String>, data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>, product: MutableState<JSONObject?>, consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>,
    error: MutableState<String?>, uri: Uri,
) {
    businessAction(busy, error) {
        try {
            val upload = model.api.upload(activity, uri, path = "business-media", onProgress = { transfer.value = it })
            model.api.call("business-orders/$order/receipts", "POST", json("media_id" to upload.getJSONObject("media").getString("id")))
        } finally {
            transfer.value = null
        }
    }
    loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
}

// Retry: the queued message is sent again by its owner, then the thread reloads.
internal fun retryRow(
    scope: CoroutineScope, model: InboxModel, row: JSONObject, path: String, dest: BusinessDestination, loading: MutableState<Boolean>,
    search: MutableState<String>, data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>, consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>,
) {
    scope.launch {
        val sent = runCatching { retryBusinessPending(model, row) }
        loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
        sent.onSuccess { if (!it) error.value = "Queued securely. Sending when connected." }
            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else error.value = userMessage(it) }
    }
}

// Send now and clear: one more try, and the row leaves the outbox whatever the outcome.
internal suspend fun sendRow(model: InboxModel, row: JSONObject) {
    runCatching { retryBusinessPending(model, row) }
    discardBusinessPending(model, row.getString("id"))
}
