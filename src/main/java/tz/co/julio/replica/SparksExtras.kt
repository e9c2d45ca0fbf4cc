/*
 * Shows the extras listed in the wallet JSON and handles their switches and Open actions.
 * SparksExtras copies the wallet into local state and renders each ready feature through
 * SparksFeatureContent, handing it the shared state holders. The functions below change those
 * holders, and the dialogs and sheets at the end open whenever a holder is non-empty or true.
 * Switching posts to the server and then reloads the wallet, while opening routes on the key from
 * sparkAction either to a local sheet or through navigate.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The wallet's extras: each ready one with its switch, its guide, and Open, which goes where
 * sparkAction sends it. An extra is available with access, a trial, or its own unlock.
 */
@Composable
fun SparksExtras(model: InboxModel, wallet: JSONObject?) {
    val inbox by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Account and token are fixed at first composition, so a switch that finishes after an account
    // change is checked against this owner.
    val owner = remember { model.app.session.userId }
    val credential = remember { model.app.session.token.orEmpty() }
    val data = remember { mutableStateOf(JSONObject()) }
    // A null wallet keeps the last data, which starts as an empty object with no features.
    LaunchedEffect(wallet) { wallet?.let { data.value = it } }
    // An empty object means no guide dialog; any feature put here opens it.
    val guide = remember { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val assist = remember { mutableStateOf(false) }
    // An empty string or false means the sheet is closed; the values are set in enableHiveFeature.
    val organiser = remember { mutableStateOf("") }
    val expression = remember { mutableStateOf("") }
    val collections = remember { mutableStateOf("") }
    val groupTools = remember { mutableStateOf(false) }
    val voiceSearch = remember { mutableStateOf(false) }
    val entitled = data.value.optJSONArray("entitlements")
    // An active access or trial makes every ready extra available; otherwise only ids in
    // entitlements are.
    val open = data.value.optJSONObject("access")?.optBoolean("active") == true || data.value.optJSONObject("trial")?.optBoolean("active") == true
    Column {
        Text(copyText("Extras"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // Features whose status is anything but ready are not listed.
        data.value.optJSONArray("features")?.objects().orEmpty().filter { it.optString("status") == "ready" }.forEach { feature ->
            val id = feature.optString("id")
            SparksFeatureContent(
                feature, guide, MaterialTheme.colorScheme.primary, open || entitled?.contains(id) == true, extraOn(inbox.extras, id),
                scope, model, id, credential, owner, busy, data, error,
                { destination -> model.closeSparks(); model.openExtraDestination(destination) },
                assist, organiser, expression, collections, groupTools, voiceSearch,
            ).Content()
        }
    }
    // Instructions are numbered from one, so index 0 shows as 1.
    if (guide.value.length() > 0) AlertDialog(
        onDismissRequest = { guide.value = JSONObject() },
        confirmButton = { TextButton({ guide.value = JSONObject() }) { Text(copyText("Close")) } },
        title = { Text(guide.value.optString("name")) },
        text = { Column { guide.value.optJSONArray("instructions")?.let { a -> (0 until a.length()).forEach { Text("${it + 1}. ${a.optString(it)}") } } } },
    )
    if (assist.value) SparksAssistSheet(model) { assist.value = false }
    if (voiceSearch.value) VoiceSearchSheet(model) { voiceSearch.value = false }
    // enableHiveFeature sets organiser only to scheduled, because every other organiser key
    // navigates to the Inbox first.
    if (organiser.value == "scheduled") ScheduledMessagesSheet(model) { organiser.value = "" }
    if (collections.value.isNotEmpty()) CollectionsSheet(model, collections.value) { collections.value = "" }
    if (groupTools.value) PremiumGroupPicker(model) { groupTools.value = false }
    if (expression.value.isNotEmpty()) ExpressionSheet(model, expression.value) { expression.value = "" }
}

/**
 * Tapping a feature just stores it as the guide, which opens the dialog with its name and
 * instructions.
 */
internal fun hiveFeatureTap(feature: JSONObject, guide: MutableState<JSONObject>) { guide.value = feature }

/** Turns the extra on or off on the server, then reloads the wallet and the extras. */
internal fun hiveFeatureSwitch(
    desired: Boolean, model: InboxModel, id: String, credential: String, feature: JSONObject, data: MutableState<JSONObject>,
    owner: Int, guide: MutableState<JSONObject>, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>,
) {
    // busy is shared by all extras, so while one switch is in flight every other switch tap is
    // ignored.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            model.api.call("sparks/preferences", "POST", json("feature" to id, "enabled" to desired), expectedToken = credential)
            val fresh = model.api.call("sparks", expectedToken = credential)
            // A result for an account that has since changed is dropped unsaved, though busy is
            // still cleared.
            if (model.app.session.userId == owner) {
                data.value = fresh
                model.app.history.save("sparks", fresh, owner)
                model.refreshExtras()
                error.value = ""
            }
        } catch (problem: CancellationException) {
            throw problem
        } catch (problem: Exception) {
            // A failure of either call shows its message, and the data keeps its last value.
            error.value = userMessage(problem)
        } finally {
            busy.value = false
        }
    }
}

/** Opens the extra where sparkAction sends it: a sheet here, or another part of the app. */
internal fun enableHiveFeature(
    feature: JSONObject, model: InboxModel, navigate: (String) -> Unit, guide: MutableState<JSONObject>,
    assist: MutableState<Boolean>, organiser: MutableState<String>, expression: MutableState<String>, collections: MutableState<String>,
    groupTools: MutableState<Boolean>, voiceSearch: MutableState<Boolean>,
) {
    val key = sparkAction(feature.optString("id")).first
    // Branch order matters: organiser:folders matches the first organiser line and navigates to
    // Inbox, while organiser:scheduled falls through to the next and sets organiser to scheduled.
    when {
        key == "assist" -> assist.value = true
        key == "voice" -> voiceSearch.value = true
        key == "group" -> groupTools.value = true
        // The avatar chosen shows on the profile, in Settings.
        key == "avatar" -> navigate("Settings")
        // Scheduled messages have a sheet of their own; the other organisers' items show on the chat
        // list (folders, saved searches) and in a chat's tools (quick replies).
        key.startsWith("organiser:") && key != "organiser:scheduled" -> navigate("Inbox")
        key.startsWith("organiser:") -> organiser.value = key.removePrefix("organiser:")
        // The text after the prefix is passed on, so expression:x gives x to the sheet opened at
        // the end of SparksExtras.
        key.startsWith("expression:") -> expression.value = key.removePrefix("expression:")
        key.startsWith("collection:") -> collections.value = key.removePrefix("collection:")
        else -> navigate(key)
    }
}

/**
 * Only the assist and voice keys have their own icon; every other key gets the sparkle.
 */
internal fun extraIcon(id: String): ImageVector = when (sparkAction(id).first) {
    "assist" -> PhIcons.Regular.GridView
    "voice" -> PhIcons.Regular.RecordVoiceOver
    else -> PhIcons.Regular.Sparkle
}

@Composable
internal fun setupButtonLabel() = Text(copyText("How it works"))

/**
 * The label is the second value sparkAction returns for the id.
 */
@Composable
internal fun featureLabel(id: String) = Text(copyText(sparkAction(id).second))
