/*
 * Checks the sign-in link parsers, PasswordResetLink.parse and AuthLinks.destination, against a
 * fixed origin, and checks which links Android routes to MainActivity through the package manager.
 * Both parsers return null for anything they do not accept, so each test pairs the accepted forms
 * with near-miss links that must be rejected.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthLinksTest {
    private val origin = "https://replica.example/"
    /**
     * "a1" repeated 32 times gives a 64-character token; the "short" token below is rejected.
     */
    private val token = "a1".repeat(32)

    @Test
    fun resetLinksCarryTheirEmailAndToken() {
        // Fragment form: the email arrives percent-encoded (%40) and is returned decoded, together
        // with the token.
        val fragment = PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha%40example.com&token=$token", origin)!!
        assertEquals("asha@example.com" to token, fragment.email to fragment.token)
        // Path form: the token is the last path segment and the email is in the query.
        val path = PasswordResetLink.parse("https://replica.example/reset-password/$token?email=asha%40example.com", origin)!!
        assertEquals("asha@example.com" to token, path.email to path.token)
        assertNull(PasswordResetLink.parse("https://elsewhere.example/reset-password/$token?email=asha%40example.com", origin))
        // The link is rejected when the email has no '@' or when the token is too short, even on
        // the right host.
        assertNull(PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha&token=$token", origin))
        assertNull(PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha%40example.com&token=short", origin))
    }

    @Test
    fun authLinksAreTheAppsCallbacksOrVerifyLinksOfItsOwnOrigin() {
        // A verify link has the form /auth/mobile/verify/<number>/<40 characters> followed by an
        // expires and signature query, and it is accepted only with that query present.
        val verify = "https://replica.example/auth/mobile/verify/12/${"ab".repeat(20)}?expires=1&signature=x"
        assertEquals("verify-link", AuthLinks.destination(verify, origin))
        assertEquals("verified", AuthLinks.destination("replica://auth/verified", origin))
        assertEquals("google-complete", AuthLinks.destination("replica://auth/google-complete", origin))
        // Another host, a missing query, a callback with a query, or an unknown callback is no auth link.
        assertNull(AuthLinks.destination(verify.replace("replica.example", "elsewhere.example"), origin))
        assertNull(AuthLinks.destination(verify.substringBefore('?'), origin))
        assertNull(AuthLinks.destination("replica://auth/verified?next=x", origin))
        assertNull(AuthLinks.destination("replica://auth/other", origin))
    }

    @Test
    fun androidHandsTheAuthOrderAndBusinessLinksToMainActivity() {
        val packages = ApplicationProvider.getApplicationContext<ReplicaApp>().packageManager
        // Resolves a browsable VIEW intent for the link and returns the class name of the handling
        // activity, or null when no intent filter matches.
        fun handler(link: String) = packages.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0)?.activityInfo?.name
        // A lowercase UUID like the canonical ids the business link parser expects.
        val id = "3f2b8c1e-4d5a-4e6f-8a7b-9c0d1e2f3a4b"
        listOf("replica://auth/verified", "replica://order/$id", "replica://business/$id").forEach { assertEquals(MainActivity::class.java.name, handler(it)) }
        // Another replica:// host is no link of the app's.
        assertNull(handler("replica://elsewhere/$id"))
    }
}
