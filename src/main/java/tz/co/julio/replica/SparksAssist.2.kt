/*
 * Shows a bottom sheet where the signed-in user asks Sparks Assist about a selected message or
 * about typed text, such as a question or a math expression. On opening, it captures the session
 * user, token and active chat, then loads assistant health and extension access in the background.
 * Each request runs on IO through model.askAssistant. Its answer is added to the list only while
 * the session still matches the captured one. A change of user or app lock closes the sheet, and
 * close() also cancels any running request.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private data class AssistExchange(val question: String, val answer: String, val local: Boolean = false)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparksAssistSheet(
  model: InboxModel,
  initial: String = "",
  message: Int? = null,
  onInsert: ((String) -> Unit)? = null,
  dismiss: () -> Unit,
) {
  /**
   * Collected so that the sheet recomposes when extras, the active chat, the user or the lock
   * state change.
   */
  val state by model.state.collectAsState()
  val scope = rememberCoroutineScope()
  // Session identity captured when the sheet opens; later changes close the sheet.
  val owner = remember { model.app.session.userId }
  /**
   * The token is captured together with the owner, so every request from this sheet uses the same
   * credential, and current() compares both.
   */
  val credential = remember { model.app.session.token }
  /**
   * The chat is captured once, so a later change of state.active does not redirect requests from
   * this sheet.
   */
  val chat = remember { state.active }
  /**
   * A message id means the selected message text in initial becomes the source, while the text
   * field only supplies the prompt.
   */
  val selected = message != null
  val mode = assistInitialMode(initial, selected)
  var operation by remember { mutableStateOf(assistInitialOperation(initial)) }
  var variable by remember { mutableStateOf("x") }
  /**
   * The field starts with initial only in math mode; a selected message in reply mode gets a
   * default prompt; every other case starts empty.
   */
  var question by remember {
    mutableStateOf(
      if (mode == "math") initial
      else if (selected && mode == "reply") "Help me write a reply to this message."
      else ""
    )
  }
  /**
   * Consent goes back to false whenever the question text changes or an example is applied, so new
   * text needs fresh agreement.
   */
  var consent by remember { mutableStateOf(false) }
  var busy by remember { mutableStateOf(false) }
  var health by remember { mutableStateOf(JSONObject()) }
  /**
   * Set when the check ends, whether it succeeded or failed, so the plan warning appears only
   * after the check ends.
   */
  var checked by remember { mutableStateOf(false) }
  var access by remember { mutableStateOf(JSONObject()) }
  var error by remember { mutableStateOf<String?>(null) }
  var help by remember { mutableStateOf(false) }
  var expandedSource by remember { mutableStateOf(false) }
  /**
   * Holds the prompt in flight, which is shown as the last list item until the request finishes.
   */
  var pending by remember { mutableStateOf<String?>(null) }
  var job by remember { mutableStateOf<Job?>(null) }
  /**
   * Limits the automatic math run to at most once for the lifetime of this sheet.
   */
  var autoCalculated by remember { mutableStateOf(false) }
  val exchanges = remember { mutableStateListOf<AssistExchange>() }
  val list = rememberLazyListState()
  val enabled = extraOn(state.extras, "sparks-assist")
  /**
   * For example, a selected message of 2500 characters sets this, which disables Ask and shows the
   * length notice; typed questions never set it.
   */
  val sourceTooLong = selected && initial.length > 2000

  /**
   * Both calls share one runCatching, so if either fails, health and access keep their earlier
   * values and only the error is set.
   */
  fun load() {
    scope.launch(Dispatchers.IO) {
      runCatching {
          model.assistantHealth(credential) to model.extensionsAccess(credential)
        }
        .onSuccess { loaded ->
          health = loaded.first
          access = loaded.second
          checked = true
          error = null
        }
        .onFailure {
          checked = true
          error = "Unable to check Sparks Assist."
        }
    }
  }

  /**
   * True only while the session user and token still equal the values captured when the sheet
   * opened.
   */
  fun current(): Boolean =
    model.app.session.userId == owner && model.app.session.token == credential

  fun close() {
    job?.cancel()
    dismiss()
  }

  /**
   * Consent is not checked here; the button's enabled condition and the automatic math path are
   * what allow ask() to run.
   */
  fun ask() {
    if (!enabled || sourceTooLong || busy || (!selected && question.isBlank())) {
      return
    }
    val prompt = question.trim()
    // With a selection, the source is the message text and the prompt is the trimmed question;
    // without one, both are the trimmed question.
    val source = if (selected) initial else prompt
    busy = true
    error = null
    pending = prompt
    // The coroutine starts on the composition scope so that state writes stay there; only the
    // request itself moves to IO.
    job = scope.launch {
      try {
        val answer =
          withContext(Dispatchers.IO) {
            model.askAssistant(credential, owner, chat, message, mode, operation, source, prompt, variable, consent)
          }
        // The answer is dropped if the user or token changed while the request was running.
        if (current()) {
          exchanges.add(AssistExchange(prompt, answer))
        }
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (failure: Exception) {
        error = "Sparks Assist did not finish. Please try again."
      } finally {
        pending = null
        busy = false
      }
    }
  }

  LaunchedEffect(Unit) { load() }

  // Close the sheet once the signed-in user or the app lock changes.
  LaunchedEffect(state.user?.optInt("id"), state.appLocked) {
    if (!current()) {
      close()
    }
  }

  // Solve a math expression once on its own when it can be calculated locally.
  LaunchedEffect(enabled, busy) {
    // Runs when math simplify has a selection or a non-blank initial and LocalMath.calculate
    // accepts initial; keying on busy lets the check run again after a request ends.
    if (
      enabled &&
        !busy &&
        (selected || initial.isNotBlank()) &&
        !autoCalculated &&
        mode == "math" &&
        operation == "simplify"
    ) {
      if (runCatching { LocalMath.calculate(initial) }.isSuccess) {
        autoCalculated = true
        ask()
      }
    }
  }

  /**
   * Keyed on the answer count and busy, so the list scrolls to its last item when an answer
   * arrives or the pending row appears or disappears.
   */
  LaunchedEffect(exchanges.size, busy) {
    if (list.layoutInfo.totalItemsCount > 0) {
      list.animateScrollToItem(list.layoutInfo.totalItemsCount - 1)
    }
  }

  /**
   * For example, {"trial":{"active":true}} makes this true, and so does an entitlements array that
   * contains "sparks-assist".
   */
  val eligible =
    access.optJSONObject("access")?.optBoolean("active") == true ||
      access.optJSONObject("trial")?.optBoolean("active") == true ||
      access.optJSONArray("entitlements")?.let { array ->
        (0 until array.length()).any { array.optString(it) == "sparks-assist" }
      } == true
  /**
   * Recomputed on each recomposition from the current text; when true, the consent row is hidden
   * and the button needs no consent.
   */
  val localPossible =
    if (mode == "math" && operation == "simplify") {
      runCatching { LocalMath.calculate(if (selected) initial else question) }.isSuccess
    } else {
      false
    }
  /**
   * The Example button is hidden while the on-screen keyboard takes space at the bottom.
   */
  val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

  StableBottomSheet(
    onDismissRequest = { close() },
    sheetState = sheetState,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text("Sparks Assist", style = MaterialTheme.typography.titleLarge)
      if (selected) {
        // Tapping the text switches between three lines and the full message.
        Text(
          initial,
          maxLines = if (expandedSource) Int.MAX_VALUE else 3,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.clickable { expandedSource = !expandedSource },
        )
      }
      LazyColumn(
        state = list,
        modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        items(exchanges) { exchange ->
          Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(exchange.question, style = MaterialTheme.typography.labelLarge)
            SelectionContainer { Text(exchange.answer) }
            // Insert hands the answer to the caller and then closes the sheet, which cancels any
            // running request.
            if (onInsert != null) {
              TextButton(
                onClick = {
                  onInsert(exchange.answer)
                  close()
                }
              ) {
                Text("Insert")
              }
            }
          }
        }
        pending?.let { prompt ->
          item { Text(prompt, style = MaterialTheme.typography.labelLarge) }
        }
      }
      error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      when {
        // Only the first matching notice is shown, so a disabled feature hides the plan and length
        // messages.
        !enabled -> Text("Sparks Assist is turned off.")
        checked && !eligible -> Text("Sparks Assist is not included in your plan.")
        sourceTooLong -> Text("The selected message is too long for Sparks Assist.")
      }
      OutlinedTextField(
        value = question,
        onValueChange = {
          question = it
          consent = false
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (mode == "math") "Expression" else "Question") },
      )
      if (!localPossible) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Checkbox(checked = consent, onCheckedChange = { consent = it })
          Text("Send this text to Sparks Assist")
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!keyboardOpen) {
          TextButton(onClick = { help = true }) { Text("Example") }
        }
        Button(
          onClick = { ask() },
          enabled = enabled && !busy && !sourceTooLong && (localPossible || consent),
        ) {
          Text(if (localPossible) "Solve privately" else "Ask")
        }
      }
    }
  }

  if (help) {
    // The example follows the current operation, which starts from initial.
    val example = assistExample(operation)
    AlertDialog(
      onDismissRequest = { help = false },
      confirmButton = {
        if (!selected) {
          TextButton(
            onClick = {
              question = example.input
              variable = example.variable
              consent = false
              help = false
            }
          ) {
            Text("Use")
          }
        } else {
          TextButton(onClick = { help = false }) { Text("Close") }
        }
      },
      dismissButton = {
        if (!selected) {
          TextButton(onClick = { help = false }) { Text("Cancel") }
        }
      },
      icon = { Icon(PhIcons.Regular.HelpOutline, null) },
      title = { Text(example.title) },
      text = {
        Column(
          modifier = Modifier.verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Text(example.notes)
          Text("Example input", style = MaterialTheme.typography.labelLarge)
          SelectionContainer { Text(example.input, fontFamily = FontFamily.Monospace) }
          Text("Expected result", style = MaterialTheme.typography.labelLarge)
          Text(example.expected)
          Text(
            "Tap Solve privately. Supported solutions show the steps; no method guarantees support for every possible expression.",
            style = MaterialTheme.typography.bodySmall,
          )
        }
      },
    )
  }
}
