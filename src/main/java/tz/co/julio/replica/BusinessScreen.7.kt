/*
 * Glue for a business storefront screen in Compose. It checks a reservation and turns it into a
 * checkout payload, wires the header buttons to coroutine actions, and draws the collection filter
 * chips. It also renders an about section whose email link opens a mail app, and starts reload,
 * refresh and scroll-to-top work. State arrives as MutableState holders owned by the caller, and
 * each coroutine runs on a scope the caller supplies, so cancellation follows that scope.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the checkout request only after every check passes; a failed require or number parse is
 * caught and shown through error instead of escaping.
 */
internal fun reserveAction(option: JSONObject, dest: BusinessDestination,
    quantity: MutableState<String>, variant: MutableState<String>, slot: MutableState<String>,
    check: MutableState<JSONObject?>, error: MutableState<String?>) {
  try {
    // A non-numeric quantity such as "abc" fails toInt and ends up in the catch below.
    val qty = quantityOf(quantity).toInt()
    // Accepts 1 through 1000 inclusive, so 0 or 1001 fails with require's default message.
    require(qty in 1..1000)
    // Only products need a variant; services and events need a booking slot instead, and other
    // kinds skip both checks.
    if (option.optString("kind") == "product") require(selectedVariantOf(variant).isNotBlank()) { "Choose a variant." }
    if (option.optString("kind") in setOf("service", "event")) require(slotOf(slot).isNotBlank()) { "Choose a booking time." }
    // Blank slot and variant become null in the payload, so a product order with no slot sends
    // booking_slot_id as null.
    setCheckout(check, json(
      "business_id" to dest.business,
      "booking_slot_id" to slotOf(slot).ifBlank { null },
      "items" to JSONArray().put(json(
        "product_id" to dest.product,
        "variant_id" to selectedVariantOf(variant).ifBlank { null },
        "quantity" to qty))))
  } catch (e: Exception) {
    error.value = userMessage(e)
  }
}

/**
 * Disables the header actions while busy or offline; the first callback opens an inquiry, and the
 * second runs the secondary action with the screen's full state.
 */
@Composable internal fun BusinessHeader(
  model: InboxModel, b: JSONObject,
  scope: CoroutineScope, dest: BusinessDestination, path: String,
  busy: MutableState<Boolean>, offline: MutableState<Boolean>, error: MutableState<String?>,
  consent: MutableState<Boolean>, loading: MutableState<Boolean>,
  search: MutableState<String>, data: MutableState<JSONObject>, reports: MutableState<List<JSONObject>>,
  product: MutableState<JSONObject?>, storeMuted: MutableState<Boolean>
) = BusinessStoreHeader(model, b, isBusy(busy) || isOffline(offline), {
  scope.launch { openBusinessInquiry(model, dest, busy, error) }
}, {
  scope.launch { secondaryAction(model, dest, b, busy, consent, path, loading, search, data, reports, offline, product, storeMuted, error) }
})

private fun selectStoreTab(label: String, storeTab: MutableState<String>) {
  setStoreTab(storeTab, label)
}

// An "all" chip followed by one chip per collection, keyed by the collection id.
internal fun collectionChips(
  collections: List<JSONObject>, collection: MutableState<String>, scope: LazyListScope
) {
  // The "All products" chip counts as selected when no collection is chosen, and tapping it clears
  // the filter back to an empty id.
  scope.item {
    FilterChip(
      selected = getCollection(collection).isBlank(),
      onClick = { setCollection(collection, "") },
      label = { Text("All products") })
  }
  // LazyList keys must be unique, so collections that share an id would clash here.
  scope.items(collections, key = { it.optString("id") }) { c ->
    val id = c.optString("id")
    FilterChip(
      selected = getCollection(collection) == id,
      onClick = { setCollection(collection, id) },
      label = { Text(c.optString("name")) })
  }
}

/**
 * startActivity throws when no app handles mailto, and runCatching turns that into a message in
 * error instead of a crash.
 */
@Composable internal fun LazyItemScope.aboutItem(b: JSONObject, activity: MainActivity, error: MutableState<String?>) =
  BusinessAbout(b) { email ->
    runCatching { activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))) }
      .onFailure { error.value = "No email app is available on this phone." }
  }

private fun launchReload(
  scope: CoroutineScope, path: String, model: InboxModel, dest: BusinessDestination,
  loading: MutableState<Boolean>, search: MutableState<String>, data: MutableState<JSONObject>,
  reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
  consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>
) {
  // Returns at once; the reload runs on the caller's scope and stops if that scope is cancelled.
  scope.launch {
    reloadAction(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
  }
}

private fun launchRefresh(
  scope: CoroutineScope, path: String, model: InboxModel, dest: BusinessDestination,
  loading: MutableState<Boolean>, search: MutableState<String>, data: MutableState<JSONObject>,
  reports: MutableState<List<JSONObject>>, offline: MutableState<Boolean>, product: MutableState<JSONObject?>,
  consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, error: MutableState<String?>
) {
  // Same shape as launchReload but runs refreshAction, which receives the same state holders.
  scope.launch {
    refreshAction(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
  }
}

private fun scrollListToTop(scope: CoroutineScope, list: LazyListState) {
  // Scrolling suspends, so it has to run inside a coroutine rather than directly in a click
  // handler.
  scope.launch {
    scrollToTopAction(list)
  }
}
