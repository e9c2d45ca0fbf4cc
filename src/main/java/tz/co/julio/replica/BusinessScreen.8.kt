/*
 * Renders the business's update preferences as two switches, for muting updates and for marketing
 * consent, and a button that saves them. The switches only write to the shared mute and consent
 * states, so nothing is saved until the button is pressed. Both switches and the button are
 * disabled while a request is busy or while the business is not followed. Saving hands every state
 * holder to followButtonAction, which does the work.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Bottom sheet content with the business's update and marketing preferences.
@Composable
internal fun ColumnScope.BusinessPrivacyContent(
    dataState: MutableState<JSONObject>,
    scope: CoroutineScope,
    model: InboxModel,
    dest: BusinessDestination,
    path: String,
    storeMutedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    consentState: MutableState<Boolean>,
    offlineState: MutableState<Boolean>,
    preferencesState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    searchState: MutableState<String>,
    reportsState: MutableState<List<JSONObject>>,
    productState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
) {
    // If the data has no "business" object this is null, so following is false and every control
    // below stays disabled.
    val business = dataState.value.optJSONObject("business")
    // The comparison with true turns a null business into false instead of a nullable Boolean.
    val following = business?.optBoolean("following") == true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        BusinessSection("Updates & privacy", "Choose what you hear from this business.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Mute business updates")
                Text("Keep following without notifications.", style = MaterialTheme.typography.bodySmall)
            }
            // Toggling only changes local state, and the change is persisted only by the Save
            // button.
            Switch(
                checked = storeMutedState.value,
                onCheckedChange = { storeMutedState.value = it },
                enabled = !busyState.value && following
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Marketing updates")
                Text("Optional consent. Following alone does not grant it.", style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = consentState.value,
                onCheckedChange = { consentState.value = it },
                enabled = !busyState.value && following
            )
        }
        // This hint explains why the switches are greyed out when the user does not follow the
        // business.
        if (!following) {
            Text("Follow this business first to change update preferences.", style = MaterialTheme.typography.bodySmall)
        }
        // Save also requires being online, unlike the switches, which can still be toggled
        // offline.
        val saveEnabled = !busyState.value && !offlineState.value && following
        // The lambda is rebuilt only when scope, model, dest or path change, so it keeps the state
        // holders from the composition in which it was built.
        val saveAction = remember(scope, model, dest, path) {
            {
                // The state holders themselves are passed rather than their values, so
                // followButtonAction can read the switches and update the busy, loading and error
                // states.
                followButtonAction(
                    scope = scope,
                    model = model,
                    dest = dest,
                    busyState = busyState,
                    storeMutedState = storeMutedState,
                    consentState = consentState,
                    preferencesState = preferencesState,
                    path = path,
                    loadingState = loadingState,
                    searchState = searchState,
                    dataState = dataState,
                    reportsState = reportsState,
                    offlineState = offlineState,
                    productState = productState,
                    errorState = errorState,
                )
            }
        }
        Button(
            onClick = saveAction,
            modifier = Modifier.fillMaxWidth(),
            enabled = saveEnabled
        ) { Text("Save preferences") }
    }
}
