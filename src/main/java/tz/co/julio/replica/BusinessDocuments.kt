/*
 * Shows a Save button that opens the system create-document picker, suggesting the given name plus
 * ".txt", and writes the given text into the chosen file as plain text. The write runs only once
 * the picker returns a destination, inside a coroutine that first checks the app session and then
 * does the stream work on the IO dispatcher. Any failure other than cancellation becomes a message
 * shown in the error colour under the button.
 */
package tz.co.julio.replica

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BusinessSaveDocument(model: InboxModel, name: String, text: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was dismissed, so nothing is written and any earlier error
    // message stays as it is.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch {
            try {
                val session = model.app.session
                // The session is checked when the picker returns, not when the button is clicked,
                // so a session locked meanwhile still blocks the write; require throws
                // IllegalArgumentException, which the catch below turns into a message.
                require(session.token != null && !session.clientLocked) { "Unlock Ciao first." }
                withContext(Dispatchers.IO) {
                    // openOutputStream can return null, and checkNotNull turns that into an
                    // IllegalStateException carrying this message.
                    val output = checkNotNull(context.contentResolver.openOutputStream(uri)) { "Destination unavailable." }
                    output.bufferedWriter().use { it.write(text) }
                }
            } catch (problem: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancelling the scope, as when the composable leaves composition, is
                // not shown as an error.
                throw problem
            } catch (problem: Exception) {
                error = userMessage(problem)
            }
        }
    }
    OutlinedButton(onClick = { save.launch("$name.txt") }) {
        Text(stringResource(R.string.save))
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
