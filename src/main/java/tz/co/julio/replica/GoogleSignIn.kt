/*
 * Signs a user in with Google and returns the server's JSON reply, either natively or through a
 * browser. The native path fetches a client ID, nonce and challenge from the API, asks Credential
 * Manager for a Google ID token carrying that nonce, and posts the token with the challenge back.
 * The browser path, also used for linking, gets a URL plus flow and secret, checks the URL stays
 * on the API origin, opens it, and polls for the result. Credential failures are rethrown with
 * user-facing messages.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun MainActivity.googleSignIn(
    api: ReplicaApi,
    link: Boolean = false,
    password: String = "",
    browserOnly: Boolean = false,
    mfaCode: String = "",
): JSONObject {
    // Linking always goes through the browser with the password and MFA code, so the native picker
    // is never used for it.
    if (link) return browserGoogleSignIn(api, true, password, mfaCode)
    if (browserOnly) return browserGoogleSignIn(api)
    val proof = api.call("auth/google/challenge", "POST", json(
        "device_id" to api.session.deviceId,
        "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}",
    ), false) as JSONObject
    val option = GetSignInWithGoogleOption.Builder(proof.getString("client_id"))
        .setNonce(proof.getString("nonce")).build()
    val credential = try {
        CredentialManager.create(this).getCredential(
            this,
            GetCredentialRequest.Builder().addCredentialOption(option).build(),
        ).credential
    } catch (_: GetCredentialCancellationException) {
        // A dismissed account picker becomes a cancellation rather than an error message.
        throw CancellationException("Google sign-in cancelled")
    } catch (_: GetCredentialException) {
        throw IllegalStateException(
            "Google account selection is unavailable. Update Google Play services and try again, or choose Use browser instead.",
        )
    }
    val token = try {
        // Only a custom credential of the Google ID token type holds a token, so anything else is
        // rejected before parsing.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw IllegalStateException("Google did not return a sign-in account. Please try again.")
        GoogleIdTokenCredential.createFrom(credential.data).idToken
    } catch (_: GoogleIdTokenParsingException) {
        throw IllegalStateException("Google sign-in could not read the selected account. Please try again.")
    }
    // Sending the challenge lets the server pair this token with the nonce it issued in the first
    // call.
    return api.call("auth/google", "POST", json(
        "challenge" to proof.getString("challenge"), "id_token" to token,
    ), false) as JSONObject
}

private suspend fun MainActivity.browserGoogleSignIn(
    api: ReplicaApi, link: Boolean = false, password: String = "", mfaCode: String = "",
): JSONObject {
    // A blank MFA code is sent as null rather than as an empty string.
    val proof = api.call(
        if (link) "auth/google/browser/link" else "auth/google/browser", "POST", json(
            "device_id" to api.session.deviceId,
            "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "password" to password,
            "mfa_code" to mfaCode.ifBlank { null },
        ),
        // Only linking to the signed-in account is sent with its token.
        authenticated = link,
    ) as JSONObject
    // The returned address is resolved against the API origin, and a null result means there is no
    // address to open.
    val url = api.origin.resolve(proof.getString("url")) ?: throw IllegalStateException("Google sign-in is unavailable.")
    // Only open sign-in pages served from the API's own origin.
    if (url.scheme != api.origin.scheme || url.host != api.origin.host ||
        url.port != api.origin.port || !url.encodedPath.startsWith("/auth/google/mobile/")
    ) throw IllegalStateException("Google sign-in address was not accepted.")
    externalFlow { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))) }
    return try {
        // The limit is three minutes in total. Each request waits two seconds first, so there are
        // at most 90 polls, and fewer because each call also takes time.
        withTimeout(180_000) {
            // Poll until the browser flow is no longer pending.
            var result: JSONObject
            do {
                delay(2_000)
                result = api.call("auth/google/browser/result", "POST", json(
                    "flow" to proof.getString("flow"), "secret" to proof.getString("secret"),
                ), false) as JSONObject
            } while (result.optBoolean("pending"))
            result
        }
    } catch (_: TimeoutCancellationException) {
        // A timeout surfaces as an error, not as the cancellation used when the native picker is
        // dismissed.
        throw IllegalStateException("Google sign-in timed out. Return to Ciao and try again.")
    }
}
