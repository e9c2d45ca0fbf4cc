/*
 * Shows a bottom-sheet editor for the signed-in user's profile card, backed by JSON. On first
 * composition it fills the form from a cached card, then, unless offline, fetches a fresh card,
 * caches it and applies it through applyCard. Field edits replace the whole JSONObject in data,
 * while per-field visibility lives in shared as a set of keys, links as newline-separated text and
 * the banner as a nullable resource string. Banner uploads and the final save run in coroutines
 * from the composable's scope. They share busy, error and transfer state with the form, which
 * disables its inputs and ignores sheet dismissal while busy is true.
 */
package tz.co.julio.replica

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PersonalProfileSettings(model: InboxModel, activity: MainActivity, dismiss: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Stays null until a cached or fetched card is applied, and the form is only built once it is
    // non-null.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val shared = remember { mutableStateOf<Set<String>>(emptySet()) }
    val links = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val transfer = remember { mutableStateOf<UploadProgress?>(null) }
    // A null uri, as when the user closes the picker without choosing, starts no upload.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                scope.launch {
                    uploadBannerPhoto(
                        model,
                        activity,
                        uri,
                        busy,
                        transfer,
                        banner,
                        error
                    )
                }
            }
        }
    // Both values are remembered at first composition, so later session changes do not alter them;
    // the check after the fetch compares the live session against this captured owner.
    val owner = remember { model.app.session.userId }
    val credential = remember { model.app.session.token }
    LaunchedEffect(Unit) {
        try {
            // The cast fails with a ClassCastException if the cache holds a non-JSONObject value,
            // and the generic catch below turns that into an on-screen error.
            val fallback = model.app.history.read("personal-profile-card", owner) as JSONObject?
            (fallback?.optJSONObject("card"))?.let { card ->
                applyCard(data, shared, links, banner, card)
            }
            // When offline the cached card, if any, is all that is shown; with no cache, data
            // stays null and the spinner remains.
            if (model.state.value.offline) {
                return@LaunchedEffect
            }
            // JSONObject does not override equals, so the card compares by reference while the set
            // and strings compare by value. Any edit in flight replaces data.value with a new
            // object, so the later comparison fails and the response is not applied.
            val shown = listOf(data.value, shared.value, links.value, banner.value)
            val r = model.api.call("personal-profile", credential = credential) as JSONObject
            // The fresh response is cached before the ownership and edit checks, so it reaches the
            // cache even when it is not shown.
            model.app.history.save("personal-profile-card", r, owner)
            // Skip applying the response if another account signed in meanwhile, or if the user
            // has already edited the cached card.
            if (model.app.session.userId == owner &&
                listOf(data.value, shared.value, links.value, banner.value) == shown
            ) {
                // A response without a card applies an empty object, which clears every field,
                // visibility choice, link and banner.
                applyCard(data, shared, links, banner, r.optJSONObject("card") ?: JSONObject())
            }
        } catch (error: CancellationException) {
            // Coroutine cancellation uses this exception type on the JVM, so it is rethrown to let
            // the effect cancel normally instead of being shown as an error.
            throw error
        } catch (e: Exception) {
            error.value = userMessage(e)
        }
    }
    StableBottomSheet(
        onDismiss = { if (!busy.value) dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            Modifier
                .fillMaxHeight(0.9f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(copyText("Your profile card"), style = MaterialTheme.typography.titleLarge)
            Text(
                copyText("Everything here is optional. Choose which details other people can see."),
                style = MaterialTheme.typography.bodySmall
            )
            transfer.value?.let { TransferCard(it) }
            if (data.value == null) CircularProgressIndicator(Modifier.size(24.dp))
            // card is the object captured at this composition; each edit builds a new JSONObject
            // from it, so the old value is never mutated and the state sees a changed reference.
            data.value?.let { card ->
                listOf(
                    "bio" to "Bio",
                    "business_type" to "Business type",
                    "career" to "Career",
                    "company" to "Company",
                    "profile_status" to "Profile status",
                    "public_email" to "Public email"
                ).forEach { (key, label) ->
                    OutlinedTextField(
                        card.optString(key)
                            .let { if (it == "null") "" else it },
                        { data.value = JSONObject(card.toString()).put(key, it.take(if (key == "bio") 500 else 120)) },
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        label = { Text(copyText(label)) })
                    // The label is lowercased into the toggle text, so "Public email" gives "Show
                    // public email"; the visibility key is the same as the field key.
                    ToggleRow("Show ${label.lowercase()}", shared.value.contains(key)) { on ->
                        shared.value = if (on) shared.value + key else shared.value - key
                    }
                }
                // Remembered inside the card block, so the menu's open state belongs to this
                // position in the form.
                val expanded = remember { mutableStateOf(false) }
                val job = card.optString("job_type")
                    .let { if (it == "null") "" else it }
                Box {
                    OutlinedButton(
                        onClick = { expanded.value = true },
                        enabled = !busy.value
                    ) {
                        // With no job type set, the button reads the label followed by the
                        // separator and nothing after it.
                        Text(
                            copyText("Work type") + " · " +
                                job
                        )
                    }
                    DropdownMenu(
                        expanded.value,
                        { expanded.value = false }) {
                        listOf(
                            "part-time",
                            "full-time",
                            "contract",
                            "self-employed",
                            "business",
                            "student",
                            "other"
                        ).forEach { value ->
                            DropdownMenuItem(
                                text = { Text(copyText(value)) },
                                onClick = {
                                    data.value = JSONObject(card.toString()).put("job_type", value)
                                    expanded.value = false
                                })
                        }
                    }
                }
                ToggleRow("Show work type", shared.value.contains("job_type")) { on ->
                    shared.value = if (on) shared.value + "job_type" else shared.value - "job_type"
                }
                // Links are kept as raw multi-line text here; applyCard joins the stored array
                // with newlines to fill it.
                OutlinedTextField(
                    links.value,
                    { links.value = it },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text(copyText("Social links")) },
                    supportingText = {
                        Text(
                            copyText(
                                if (extraOn(
                                        state.extras,
                                        "profile-links"
                                    )
                                ) "Up to 10 links" else "Up to 3 links · 10 with Sparks"
                            )
                        )
                    },
                    maxLines = 10)
                ToggleRow("Show social links", shared.value.contains("links")) { on ->
                    shared.value = if (on) shared.value + "links" else shared.value - "links"
                }
                // The upload button depends on the profile-cover extra, but an existing banner
                // still gets its toggle and remove button below without it.
                if (extraOn(state.extras, "profile-cover")) {
                    OutlinedButton(
                        {
                            activity.externalFlow {
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        },
                        enabled = !busy.value
                    ) {
                        Icon(PhIcons.Default.AddPhotoAlternate, null)
                        Text(copyText(if (banner.value == null) "Upload profile banner" else "Change profile banner"))
                    }
                }
                if (banner.value != null) {
                    ToggleRow("Show profile banner", shared.value.contains("banner_resource")) { on ->
                        shared.value =
                            if (on) shared.value + "banner_resource" else shared.value - "banner_resource"
                    }
                    TextButton({
                        // Removing the banner also drops its visibility key, so shared never lists
                        // a banner that is no longer set.
                        banner.value = null; shared.value = shared.value - "banner_resource" }) {
                        Text(
                            copyText("Remove banner")
                        )
                    }
                }
                Button(
                    {
                        // busy is set synchronously before the coroutine starts, which disables
                        // this button and every input on the next frame; saveProfileCard receives
                        // busy so it can clear it itself.
                        busy.value = true
                        scope.launch {
                            saveProfileCard(
                                card,
                                model,
                                credential,
                                owner,
                                dismiss,
                                shared,
                                links,
                                banner,
                                error,
                                busy,
                                transfer
                            )
                        }
                    },
                    enabled = !busy.value && !state.offline
                ) { Text(copyText("Save profile card")) }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

/**
 * Copies one card into the four form states: the card object itself, the shared array as a set
 * with duplicates merged, the links array joined with newlines, and the banner resource.
 */
private fun applyCard(
    data: MutableState<JSONObject?>,
    shared: MutableState<Set<String>>,
    links: MutableState<String>,
    banner: MutableState<String?>,
    card: JSONObject,
) {
    data.value = card
    shared.value =
        card.optJSONArray("shared")?.let { values -> (0 until values.length()).map { values.optString(it) }.toSet() }
            ?: emptySet()
    // For example, a links array ["a", "b"] becomes the text "a\nb"; a missing array gives an
    // empty string.
    links.value = card.optJSONArray("links")
        ?.let { values -> (0 until values.length()).joinToString("\n") { values.optString(it) } } ?: ""
    // Blank values and the text "null" both mean no banner, which hides the banner toggle and
    // remove button.
    banner.value =
        card.optString("banner_resource")
            .let { if (it.isBlank() || it == "null") null else it }
}
