/*
 * Checks whether an assistant request may run, then launches a coroutine that either wraps a
 * locally computed math result or posts a JSON payload to the "sparks/assist" endpoint. The busy
 * and pending states bracket the request and are reset in a finally block. The launched job is
 * kept in `job`, and results go into an exchange list capped at twelve entries.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Sends the question to the assistant. Simple math is solved on the phone; anything else goes to the
// server once consent is given. The exchange is only recorded while the same account is still current.
private fun ask(
    enabled: Boolean,
    sourceTooLong: Boolean,
    mode: String,
    selected: Boolean,
    initial: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: InboxModel,
    owner: Int,
    credential: String,
    question: MutableState<String>,
    operation: MutableState<String>,
    consent: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<String?>,
    message: Int?,
    chat: String?,
    exchanges: SnapshotStateList<AssistExchange>,
    variable: MutableState<String>,
    job: MutableState<Job?>
) {
    // Returns quietly if a request is already running, the feature is off, the account is no
    // longer current or the source is too long, so one tap cannot start two requests.
    if (busy.value || !enabled || !current(model, owner, credential) || sourceTooLong) return
    // In math mode with a selection, the `initial` text is used instead of the typed question.
    val q = (if (mode == "math" && selected) initial else question.value).trim()
    if (q.isBlank()) return
    val promptMode = mode
    val operation = operation.value
    val oneMessageMath = promptMode == "math" && operation == "simplify"
    // Only "simplify" in math mode tries LocalMath. Any exception turns into null, which sends the
    // question down the server path.
    val localMath = if (oneMessageMath) runCatching { LocalMath.calculate(q) }.getOrNull() else null
    // Consent is needed only when no local result exists.
    if (localMath == null && !consent.value) {
        error.value = if (promptMode == "math") "Allow private server processing before solving." else "Allow this request to OpenAI before tapping Ask."
        return
    }
    busy.value = true; error.value = null; pending.value = q
    val request = scope.launch {
        try {
            // The local result is wrapped in an object with answer, provider and steps keys, and
            // that object is stored in the exchange like a server reply.
            val data = if (localMath != null) json(
                "answer" to localMath,
                "provider" to "On this phone",
                "steps" to JSONArray(listOf("Decimal arithmetic uses up to 16 significant digits. Percent means divide by 100."))
            )
            else {
                val payload = json(
                    "text" to (if (selected) initial else q),
                    "mode" to promptMode, "consent" to true,
                    "operation" to operation,
                    "variable" to variable.value
                )
                if (selected) {
                    // If `message` is null here, the `!!` throws, and the generic catch below
                    // reports it as an error.
                    payload.put("message", message!!); payload.put("conversation", chat)
                }
                if (promptMode == "math") {
                    val raw = q
                    // Matrix input: rows split by ';' or newline, cells by ','.
                    if (operation in setOf("determinant", "rref") && !raw.contains('=')) {
                        // An input of "1,2;3,4" becomes [["1","2"],["3","4"]]. Blank rows are
                        // dropped and cells stay strings.
                        val rows = raw.split(';', '\n').filter { !it.isBlank() }.map { row ->
                            JSONArray(row.split(',').map(String::trim))
                        }
                        payload.put("matrix", JSONArray(rows))
                    }
                } else {
                    payload.put("prompt", q)
                    val recent = JSONArray()
                    // Sends up to three earlier exchanges as context, with questions cut to 1500
                    // characters and answers to 2000.
                    exchanges.takeLast(3).forEach { exchange ->
                        recent.put(json("role" to "user", "text" to exchange.question.take(1500)))
                        recent.put(json("role" to "assistant", "text" to assistAnswer(exchange.answer).take(2000)))
                    }
                    payload.put("turns", recent)
                }
                model.api.call("sparks/assist", "POST", payload, data = credential) as JSONObject
            }
            // Checks the account again after the call, so a reply that arrives after an account
            // switch is dropped.
            if (current(model, owner, credential)) {
                exchanges.add(AssistExchange(q, data, promptMode == "math"))
                // Adding a thirteenth exchange removes the oldest one.
                if (exchanges.size > 12) exchanges.removeAt(0)
                if (promptMode != "math") question.value = ""
                error.value = null
            }
        } catch (problem: CancellationException) {
            // Rethrows cancellation so the coroutine really stops. The finally block still clears
            // busy.
            throw problem
        } catch (problem: Exception) {
            if (current(model, owner, credential)) error.value = assistError(problem)
        } finally {
            busy.value = false; pending.value = null
        }
    }
    job.value = request
}
