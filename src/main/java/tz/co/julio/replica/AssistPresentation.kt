/*
 * Prepares assist inputs and results for display. It picks an operation and its sample from the
 * typed text and maps server error codes to user messages. It strips HTML and Markdown from
 * answers. assistAnswer prefers display_answer over answer and cleans it through assistReadable.
 * assistShareText adds a numbered list of sources whose links pass assistSafeSource. None of the
 * functions keep state.
 */
package tz.co.julio.replica

import java.net.URI
import org.json.JSONObject

/**
 * Each pair holds a mode key and its display label; math is the only entry.
 */
val assistAvailableModes: List<Pair<String, String>> = listOf("math" to "Maths")

/**
 * Any operation not matched below, including simplify, gets the arithmetic sample. Laplace uses t
 * as its variable and inverse Laplace uses s; every other operation keeps the default x.
 */
fun assistExample(operation: String) = when (operation) {
    "solve" -> AssistExample(
        "One-variable equation", "2*x+3=7", "x = 2",
        "Choose x. Use * for multiplication and one equals sign. Check restrictions in the original equation."
    )
    "laplace" -> AssistExample(
        "Laplace transform", "t", "1/s\u00b2",
        "Choose t as the input variable. The transform uses s; convergence conditions appear with the working.",
        "t"
    )
    "inverse-laplace" -> AssistExample(
        "Inverse Laplace", "1/s^2", "t (with causal-domain conditions)",
        "Choose s as the input variable. The answer uses t and may include Heaviside(t).",
        "s"
    )
    "rref" -> AssistExample(
        "Elimination: three unknowns",
        "x+y+z=6\n2*x-y+z=3\nx+2*y-z=2",
        "x = 1\ny = 2\nz = 3",
        "Enter one linear equation per line. Or use augmented rows: 1,1,1,6;2,-1,1,3;1,2,-1,2. The last column is the right-hand side. Nonlinear equations are not supported here; inconsistent and free-variable systems are identified."
    )
    "determinant" -> AssistExample(
        "Matrix determinant", "1,2;3,4", "\u22122",
        "Commas separate cells; semicolons separate rows. Use a square matrix and decimal points, not thousands separators."
    )
    else -> AssistExample(
        "Calculate privately", "200*25%", "50",
        "Arithmetic and supported unit conversions run on your phone. Examples: (2+3)*4, 2^3, 5 km to m. Percent means divide by 100."
    )
}

/**
 * Both arguments are ignored, so the result is always math.
 */
fun assistInitialMode(text: String, selected: Boolean): String = "math"

fun assistInitialOperation(text: String): String = when {
    // && binds tighter than ||. "x+y=3\nx-y=1" and "1,2;3,4" both give rref, "2*x+3=7" gives
    // solve, and text with no equals sign and no semicolon-comma pair gives simplify.
    text.contains('=') && (text.contains('\n') || text.contains(';')) || (text.contains(';') && text.contains(',')) -> "rref"
    text.contains('=') -> "solve"
    else -> "simplify"
}

// Only https links with a host, no user info and no control or space characters are shown.
fun assistSafeSource(value: String): Boolean = runCatching {
    val uri = URI(value)
    // Codes up to 32 cover space and the control characters, and DEL is excluded separately. A
    // malformed URI throws in the constructor and is caught as false.
    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
        value.all { it.code > 32 && it != '\u007f' }
}.getOrDefault(false)

// Strips HTML and Markdown markup down to plain readable text.
fun assistReadable(value: String): String {
    // Script and style blocks are removed with their contents first, because the generic tag
    // stripper below would keep the text between their tags; the \1 backreference matches the same
    // closing tag.
    var text = value.replace(Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>"), "")
    // Block tags become newlines before other tags are deleted, so paragraphs stay apart. Bold and
    // italic markers are removed only when letters or digits don't touch them. Afterwards "2**3"
    // becomes "2^3" and "2*x" becomes "2 × x".
    text = text.replace(Regex("(?i)</?(?:p|div|h[1-6]|li|br)\\b[^>]*>"), "\n")
        .replace(Regex("(?i)</?[a-z][a-z0-9:-]*(?:\\s[^<>]*|\\s*/?)?>"), "")
        .replace(Regex("(?m)^\\s{0,3}#{1,6}\\s+"), "")
        .replace(Regex("(?m)^\\s*[*-]\\s+"), "\u2022 ")
        .replace(Regex("(?<![\\p{L}\\p{N})])\\*\\*([^*\\n]+)\\*\\*(?![\\p{L}\\p{N}(])"), "$1")
        .replace(Regex("(?<![\\w*])\\*([^*\\n]+)\\*(?![\\w*])"), "$1")
        .replace("**", "^")
        .replace(Regex("(?<=[\\p{L}\\p{N})])\\s*\\*\\s*(?=[\\p{L}\\p{N}(])"), " \u00d7 ")
        .replace(Regex("`([^`]+)`"), "$1")
    // Runs of three or more newlines shrink to a single blank line.
    return text.replace(Regex("\\n{3,}"), "\n\n").trim()
}

/**
 * Errors that are not ApiFailure, and unrecognised codes, fall back to userMessage.
 */
fun assistError(error: Throwable) = if (error !is ApiFailure) userMessage(error) else when (error.details.optString("code")) {
    "assist_cloud_setup_required" -> "AI chat is not configured on Ciao\u2019s server. Private maths is a separate service."
    "assist_math_setup_required" -> "Private maths is not enabled on Ciao\u2019s server. Nothing needs installing on your phone."
    "assist_cloud_paused" -> "Ask, reply assistance and web search are temporarily paused. Maths tools remain available."
    "assist_cloud_unavailable" -> "AI chat is unavailable. The administrator needs to check its API key, model and usage limits."
    "assist_cloud_unreachable" -> "AI chat could not connect. Your conversation is unchanged."
    "assist_cloud_empty" -> "No readable answer was returned. Your conversation is unchanged."
    "assist_math_unreachable" -> "Private maths is not responding. The administrator needs to check its service."
    "assist_math_rejected" -> "Private maths could not solve this input safely. Tap the info icon for this method\u2019s format and limits. Elimination requires linear equations or a numeric augmented matrix."
    else -> userMessage(error)
}

/**
 * A blank display_answer, or one holding the literal text null, falls back to answer.
 */
fun assistAnswer(result: JSONObject): String =
    assistReadable(result.optString("display_answer").takeIf { it.isNotBlank() && it != "null" } ?: result.optString("answer"))

fun assistShareText(result: JSONObject): String {
    // Unsafe links are filtered out before numbering, so the fallback index counts only the kept
    // sources; an explicit number field overrides it.
    val notes = result.optJSONArray("sources")?.objects().orEmpty()
        .filter { assistSafeSource(it.optString("url")) }
        .mapIndexed { index, item -> "[${item.optInt("number", index + 1)}] ${assistReadable(item.optString("title"))} — ${item.optString("url")}" }
    // The Sources heading is added only when at least one source remains.
    return assistAnswer(result) + if (notes.isEmpty()) "" else "\n\nSources\n${notes.joinToString("\n")}"
}
