// Stand-in for the phone's credential service (Google account selection), which Robolectric answers
// with nothing useful: the system "credential" binder service that Android's CredentialManager calls.
// With no account it answers as a phone without a Google account does; with one it returns a Google
// ID token for that account, shaped as a JWT but unsigned. Tests register `service` as "credential"
// before the app or activity first asks for the service; the app's own code uses CredentialManager.
package tz.co.julio.replica.stubs.device

import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.IInterface
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

object CredentialServiceStandIn {
    /** The device's Google account, email to display name; only a test sets it. */
    @Volatile var account: Pair<String, String>? = null

    /** The service; only executeGetCredential does anything, other calls get empty answers. */
    val service: IInterface = Proxy.newProxyInstance(
        ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java),
    ) { proxy, method, args ->
        when (method.name) {
            "executeGetCredential" -> { answer(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback); null }
            "toString" -> "CredentialServiceStandIn"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            else -> empty(method)
        }
    } as IInterface

    // The callback is answered at once, on the caller's thread, as the call returns no cancellation.
    private fun answer(request: GetCredentialRequest, callback: IGetCredentialCallback) {
        val (email, name) = account ?: return callback.onError(
            GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.",
        )
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        } ?: return callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google sign-in was asked for.")
        val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
        val data = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
            .setIdToken(idToken(google.serverClientId, google.nonce, email, name)).build().data
        callback.onResponse(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
    }

    // A Google-shaped ID token for the account, valid for an hour, signed by no one ("alg":"none").
    private fun idToken(clientId: String, nonce: String?, email: String, name: String): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", subject(email)).put("email", email).put("email_verified", true).put("name", name)
            .put("nonce", nonce).put("iat", now).put("exp", now + 3600)
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        return listOf(header.toString(), payload.toString(), "standin")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
    }

    // Google's account ids are long decimal numbers, the same for an account every time.
    private fun subject(email: String): String =
        BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())).toString().take(21)

    private fun empty(method: Method): Any? = when (method.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        else -> null
    }
}
