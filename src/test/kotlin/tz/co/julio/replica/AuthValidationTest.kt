/*
 * Checks AuthValidation.check, which takes a mode followed by name, email or identifier, phone,
 * password and confirmation, and returns a map from field key to message that is empty when the
 * input passes. Each mode looks only at its own fields.
 */
package tz.co.julio.replica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthValidationTest {
    @Test
    fun loginTakesAnyIdentifierButNeedsOne() {
        // For login the identifier need not be an email, as CIAO123 shows; a blank value such as a
        // single space still fails.
        assertTrue(AuthValidation.check("login", "", "CIAO123", "", "secret", "").isEmpty())
        assertEquals(
            mapOf("identifier" to "Enter your email or Ciao ID.", "password" to "Enter your password."),
            AuthValidation.check("login", "", " ", "", "", ""),
        )
    }

    @Test
    fun registrationChecksEveryField() {
        assertEquals(
            mapOf(
                "name" to "Enter your name.",
                "email" to "Enter a valid email.",
                "phone" to "Include your country code, for example +255712345678.",
                "password" to "Use at least 8 characters.",
                "password_confirmation" to "Repeat the same password.",
            ),
            AuthValidation.check("register", " ", "amina@mail", "0712345678", "short", "shorter"),
        )
        // "mail.tz" passes where "mail" failed, and a phone starting with + is accepted with
        // spaces, parentheses and a dash in it.
        assertTrue(AuthValidation.check("register", "Amina", "amina@mail.tz", "+255 (712) 345-678", "long enough", "long enough").isEmpty())
    }

    @Test
    fun forgotNeedsOnlyAnEmail() {
        assertTrue(AuthValidation.check("forgot", "", "amina@mail.tz", "", "", "").isEmpty())
        assertEquals(mapOf("email" to "Enter a valid email."), AuthValidation.check("forgot", "", "amina", "", "", ""))
    }
}
