package tz.co.julio.replica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthLinksTest {
    private val origin = "https://replica.example/"
    private val token = "a1".repeat(32)

    @Test
    fun resetLinksCarryTheirEmailAndToken() {
        val fragment = PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha%40example.com&token=$token", origin)!!
        assertEquals("asha@example.com" to token, fragment.email to fragment.token)
        val path = PasswordResetLink.parse("https://replica.example/reset-password/$token?email=asha%40example.com", origin)!!
        assertEquals("asha@example.com" to token, path.email to path.token)
        assertNull(PasswordResetLink.parse("https://elsewhere.example/reset-password/$token?email=asha%40example.com", origin))
        assertNull(PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha&token=$token", origin))
        assertNull(PasswordResetLink.parse("https://replica.example/auth/mobile/reset#email=asha%40example.com&token=short", origin))
    }
}
