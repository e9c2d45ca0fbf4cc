/*
 * Picks an English message for an error by testing cases in order, so server codes and HTTP
 * statuses win over message text, then passes it to UiCopy.text with the current language. Server
 * messages are shown when clean, trimmed to 240 characters.
 */
@file:JvmName("UserMessagesKt")

package tz.co.julio.replica

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.format.DateTimeParseException
import javax.net.ssl.SSLException

// Maps an error to localized user-facing text, hiding messages that expose URLs, hosts or server internals.
fun userMessage(error: Throwable): String = UiCopy.text(UiLanguages.current, when {
    error is ApiFailure && error.details.optString("code") == "chunk_transport_unavailable" ->
        "Upload support needs a server update. Your clip is kept; please try again later."
    error is ApiFailure && error.details.optString("code") == "media_processing_unavailable" ->
        "Media processing is temporarily busy. Your selection is kept; try again shortly."
    error is ApiFailure && error.status == 413 -> "Upload too large. Choose a smaller file."
    error is ApiFailure && error.status == 429 -> "Too many attempts. Wait a minute, then try again."
    error is ApiFailure && error.status >= 500 -> "Service unavailable. Try again shortly."
    // Only reached for statuses below 500 other than 413 and 429.
    error is ApiFailure && Regex("(?i)(https?://|resolve host|SQLSTATE|stack trace|api/mobile|replica\\.julio|could not be parsed|parse.*index)").containsMatchIn(
        error.message.orEmpty(),
    ) -> "Unable to complete this action. Try again."
    error is ApiFailure -> error.message?.take(240)?.takeIf { it.isNotBlank() } ?: "Unable to complete this action."
    error is DateTimeParseException -> "Unable to read the server response. Please try again."
    error is UnknownHostException || error is ConnectException || error is SocketTimeoutException -> "You're offline. Try again when connected."
    error is SSLException -> "Secure connection unavailable. Try again later."
    // A null message fails the range test and falls through to the generic text, while a short
    // clean one such as Connection reset is shown as is.
    error.message?.length in 0..240 && !Regex("(?i)(https?://|resolve host|[a-z0-9-]+\\.(co\\.tz|com|net)|SQLSTATE|api/mobile|exception)").containsMatchIn(error.message.orEmpty()) -> error.message.orEmpty()
    else -> "Unable to complete this action. Try again."
})

/**
 * The extension compiles to the same static signature as the top-level function, so it needs its
 * own JVM name.
 */
@JvmName("userMessageOf")
fun Throwable.userMessage(): String = userMessage(this)
