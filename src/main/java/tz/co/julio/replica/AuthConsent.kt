/*
 * Builds the consent block shown during sign-in and the bottom sheet that displays the bundled
 * legal notices. Tapping a link in the consent text stores that document's id in saveable state,
 * which makes AuthConsentSection show LegalDocumentsSheet opened at that document. Dismissing the
 * sheet clears the id, which removes the sheet. The sheet loads a JSON bundle through
 * loadPolicyBundle on the IO dispatcher, then shows a progress bar, an error with retry, or chips
 * to switch documents above the selected document's summary and sections. The caller owns the
 * checkbox state, and nothing in the sheet changes it.
 */
package tz.co.julio.replica

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Consent is required for every mode except "forgot".
 */
internal fun authConsentAllowed(mode: String, accepted: Boolean): Boolean = mode == "forgot" || accepted

/**
 * Each link's tag is the same id passed to openDocument. These ids ("terms", "privacy", "service")
 * are matched against each document's "id" in the bundle. An id with no match makes the sheet fall
 * back to the first document.
 */
internal fun authConsentText(
    linkColor: Color,
    openDocument: (String) -> Unit,
): AnnotatedString {
    // All three links share one style, so the link color comes only from the caller, and the
    // underline keeps links visible apart from their color.
    val linkStyles = TextLinkStyles(
        SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
    )
    return buildAnnotatedString {
        append("By signing in or creating an account, I agree to Ciao’s ")
        // A Clickable annotation runs the callback on tap instead of opening a URL, so the app
        // decides what a link opens.
        withLink(LinkAnnotation.Clickable("terms", linkStyles) { openDocument("terms") }) { append("Terms of Service") }
        append(" and acknowledge the ")
        withLink(LinkAnnotation.Clickable("privacy", linkStyles) { openDocument("privacy") }) { append("Privacy Policy") }
        append(" and ")
        withLink(LinkAnnotation.Clickable("service", linkStyles) { openDocument("service") }) { append("Service & Safety") }
        append(" notice.")
    }
}

@Composable
internal fun AuthConsentSection(
    accepted: Boolean,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    // The document opened from a link survives configuration changes.
    var requestedDocument by rememberSaveable { mutableStateOf<String?>(null) }
    val linkColor = MaterialTheme.colorScheme.primary
    // The annotated string is cached per link color, so it is rebuilt only when the theme's
    // primary color changes. Each link's callback only writes the requested id into state.
    val consentText = remember(linkColor) { authConsentText(linkColor) { requestedDocument = it } }
    OutlinedCard(shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(10.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The checkbox is controlled. It shows the caller's accepted value and only
                // reports taps through change, so it stays unchanged unless the caller updates
                // accepted.
                Checkbox(
                    checked = accepted,
                    onCheckedChange = change,
                    modifier = Modifier.semantics {
                        // The checkbox has its own description because the linked text beside it
                        // is a separate node for accessibility services.
                        contentDescription = "Agree to Ciao’s terms and acknowledge its privacy and safety notices"
                    },
                    enabled = enabled,
                )
                // weight(1f) gives the text all the width left after the checkbox, so long text
                // wraps instead of pushing the checkbox away.
                Text(
                    consentText,
                    Modifier.weight(1f).padding(top = 10.dp, end = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Check the box to continue. This does not grant device permissions or authorize a purchase.",
                Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The sheet exists only while an id is set. Its initial document is read once into the sheet's
    // own saveable selection, so each reopen after a dismiss starts fresh.
    requestedDocument?.let { initialDocument ->
        LegalDocumentsSheet(initialDocument) { requestedDocument = null }
    }
}

/** Bottom sheet listing the bundled legal notices. */
@Composable
internal fun LegalDocumentsSheet(initial: String = "terms", dismiss: () -> Unit) {
    val context = LocalContext.current
    var selected by rememberSaveable { mutableStateOf(initial) }
    // bundle and loadFailed use plain remember, so a configuration change reloads the notices
    // instead of trying to save a JSONObject.
    var bundle by remember { mutableStateOf<JSONObject?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // This counter exists only to restart the load effect; Retry increments it.
    var loadAttempt by remember { mutableIntStateOf(0) }
    val documentsListState = rememberLazyListState()

    // Start each newly selected document from the top.
    LaunchedEffect(selected) { documentsListState.scrollToItem(0) }

    // Runs on first composition and again after each Retry. Clearing loadFailed first brings back
    // the progress bar. A null result from loadPolicyBundle counts as a failure.
    LaunchedEffect(loadAttempt) {
        loadFailed = false
        bundle = withContext(Dispatchers.IO) { loadPolicyBundle(context) }
        loadFailed = bundle == null
    }

    val doc = bundle
    // If there is no bundle or no "documents" array, this yields an empty list, which hides the
    // chips and all document content.
    val docs = doc?.optJSONArray("documents")?.objects().orEmpty()
    // If no id matches, the first document is shown but selected keeps its old value, so no chip
    // appears selected. For example, a missing "service" entry shows the first document with no
    // chip highlighted.
    val current = docs.firstOrNull { it.optString("id") == selected } ?: docs.firstOrNull()
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(onDismissRequest = dismiss, sheetState = sheetState) {
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(0.90f).navigationBarsPadding(),
            state = documentsListState,
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Terms & privacy", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    IconButton(onClick = dismiss) { Icon(Icons.Default.Close, null) }
                }
            }
            // While the bundle is null, this slot shows either the progress bar or, after a failed
            // load, the error with Retry.
            if (bundle == null) {
                item {
                    if (loadFailed) {
                        Column {
                            Text("These notices could not be opened. Please retry.", color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = { loadAttempt += 1 }) { Text("Retry") }
                        }
                    } else LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // The chips scroll sideways so that many documents stay on one line.
            if (docs.isNotEmpty()) item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a chip changes selected. That recomputes current and triggers the
                    // effect that scrolls the list back to the top.
                    docs.forEach { document ->
                        FilterChip(
                            document.optString("id") == selected,
                            { selected = document.optString("id") },
                            { Text(document.optString("title")) },
                        )
                    }
                }
            }

            // Each section is its own lazy item, keyed by the selected document and section title.
            current?.let { document ->
                item(key = "title:$selected") {
                    // This item's key includes the selected id, so switching documents gives the
                    // title block a new identity instead of reusing the old one.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(document.optString("title"), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                        Text(
                            "English source policy · available offline",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        SelectionContainer {
                            Text(document.optString("summary"), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                val legalSections = document.optJSONArray("sections")?.objects().orEmpty()
                // Keys combine the document id and section title. Section titles must therefore be
                // unique within a document, because LazyColumn requires distinct keys.
                items(legalSections.size, key = { index -> "$selected:${legalSections[index].optString("title")}" }) { index ->
                    SectionItem(legalSections[index])
                }
                item {
                    // take(12) limits the revision to its first 12 characters; for example, a
                    // 20-character version shows only the first 12. A missing version prints as an
                    // empty string.
                    Text(
                        "Bundled policy revision ${bundle?.optString("version")?.take(12) ?: ""}. Reading or closing these notices does not select the consent checkbox.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                // Done calls the same dismiss as the close icon and the sheet's own dismiss
                // request.
                OutlinedButton(dismiss, Modifier.fillMaxWidth()) { Text("Done") }
            }
        }
    }
}
