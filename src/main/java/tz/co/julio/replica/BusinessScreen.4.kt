/*
 * Connects file-picker results and the business screen's top bar to shared Compose state. The two
 * picker callbacks ignore a null uri, then start an upload coroutine in the given scope, which
 * writes its results back into the MutableState holders passed in. The title and the top bar
 * actions read the loaded business JSON in `data`. The actions refresh, switch to the orders list,
 * and on a plain business page open a dropdown whose items set the flags that show the other
 * dialogs.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal fun onAttachmentPicked(
    scope: CoroutineScope,
    model: InboxModel,
    dest: BusinessDestination,
    activity: MainActivity,
    busy: MutableState<Boolean>,
    transfer: MutableState<UploadProgress?>,
    media: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri launches no upload and changes no state.
    if (uri == null) return
    // The upload runs in the coroutine, so this function returns before it finishes.
    scope.launch { uploadAttachment(model, dest, activity, busy, transfer, media, error, uri) }
}

internal fun onReceiptPicked(
    dest: BusinessDestination,
    scope: CoroutineScope,
    model: InboxModel,
    activity: MainActivity,
    busy: MutableState<Boolean>,
    transfer: MutableState<UploadProgress?>,
    path: String,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>,
    storeMuted: MutableState<Boolean>,
    error: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return
    // A receipt belongs to an order, so without `dest.order` nothing is uploaded, even when a uri
    // is given.
    val order = dest.order ?: return
    scope.launch {
        uploadReceipt(order, model, dest, activity, busy, transfer, path, loading, search, data, reports, offline, product, consent, storeMuted, error, uri)
    }
}

// MARK: Top bar chrome

@Composable
internal fun businessTitle(dest: BusinessDestination, data: MutableState<JSONObject>) {
    // The business name comes first, then the thread name, then a fixed label. org.json's
    // optString returns "" for a missing key, so a business object without "name" gives an empty
    // title and the thread is not checked.
    val name = data.value.optJSONObject("business")?.optString("name")
        ?: data.value.optJSONObject("thread")?.optString("name")
        ?: if (dest.orders || dest.order != null) "Your orders" else "Discover businesses"
    Text(name)
}

/** Top bar actions: refresh, open the orders list and, on a business page, the store menu. */
@Composable
internal fun RowScope.businessTopBarActions(
    path: String,
    scope: CoroutineScope,
    model: InboxModel,
    dest: BusinessDestination,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>,
    storeMuted: MutableState<Boolean>,
    error: MutableState<String?>,
    activity: MainActivity,
    storeMenu: MutableState<Boolean>,
    preferences: MutableState<Boolean>,
    reporting: MutableState<Boolean>,
) {
    // The lambda is rebuilt only when scope, path, model or dest change. The state holders are
    // captured with it.
    val refresh = remember(scope, path, model, dest) { { refreshBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error) } }
    IconButton(refresh) { Icon(Icons.Default.Refresh, "Refresh") }
    // Opening the orders list replaces the current destination with one that has only `orders`
    // set.
    val openOrders = remember(model) { { model.setBusinessDestination(BusinessDestination(orders = true)) } }
    IconButton(openOrders) { Icon(Icons.Default.AccountTree, "Your orders") }
    // The store menu appears only on a business page, not when a product or thread is open inside
    // it.
    if (dest.business != null && dest.product == null && dest.thread == null) {
        Box {
            // The open or closed state lives in the caller's `storeMenu`, so each item closes the
            // menu by clearing it.
            val menuOpen = storeMenu.value
            val openStoreMenu = remember { { storeMenu.value = true } }
            IconButton(openStoreMenu) { Icon(Icons.Default.MoreVert, "Store actions") }
            val closeStoreMenu = remember { { storeMenu.value = false } }
            DropdownMenu(expanded = menuOpen, onDismissRequest = closeStoreMenu) {
                val activityAction = remember(activity) { { menuItemSelected(activity, storeMenu, data) } }
                DropdownMenuItem(
                    text = { Text("Activity") },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.List, null) },
                    onClick = activityAction,
                )
                // Copies the current muted and consent values into the editable states before the
                // preferences dialog opens, so it starts from the loaded values. Both are false
                // when there is no business object. `data` is read at click time.
                val preferencesAction = remember { {
                    storeMenu.value = false
                    val business = data.value.optJSONObject("business")
                    storeMuted.value = business?.optBoolean("muted") ?: false
                    consent.value = business?.optBoolean("marketing_consent") ?: false
                    preferences.value = true
                } }
                DropdownMenuItem(
                    text = { Text("Notifications & privacy") },
                    leadingIcon = { Icon(Icons.Default.NotificationsActive, null) },
                    onClick = preferencesAction,
                )
                // Closes the menu first, then raises the reporting flag.
                val reportingAction = remember { { storeMenu.value = false; reporting.value = true } }
                DropdownMenuItem(
                    text = { Text("Report & privacy") },
                    leadingIcon = { Icon(Icons.Default.Shield, null) },
                    onClick = reportingAction,
                )
            }
        }
    }
}
