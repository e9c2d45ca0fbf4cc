/*
 * Checks auth form input for a mode and returns field key to message, empty when valid; the keys
 * match AuthSteps field names, so errorStep can find the step to show.
 */
package tz.co.julio.replica

import kotlin.text.Regex

object AuthValidation {
    fun check(mode: String, name: String, email: String, phone: String, password: String, confirmation: String): Map<String, String> {
        val problems = mutableMapOf<String, String>()
        // Login reports the email problem under "identifier".
        val identityKey = if (mode == "login") "identifier" else "email"
        if (mode == "register" && name.isBlank()) problems["name"] = "Enter your name."
        when {
            email.isBlank() -> problems[identityKey] = if (mode == "login") "Enter your email or Ciao ID." else "Enter your email."
            mode != "login" && !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email.trim()) -> problems[identityKey] = "Enter a valid email."
        }
        if (mode == "register") {
            // "+255 (712) 345-678" becomes "+255712345678" and passes.
            val normalizedPhone = phone.replace(Regex("[\\s().-]"), "")
            if (!Regex("\\+[1-9][0-9]{6,14}").matches(normalizedPhone)) problems["phone"] = "Include your country code, for example +255712345678."
        }
        when {
            mode != "forgot" && password.isEmpty() -> problems["password"] = "Enter your password."
            mode == "register" && password.length < 8 -> problems["password"] = "Use at least 8 characters."
        }
        if (mode == "register" && (confirmation.isEmpty() || confirmation != password)) problems["password_confirmation"] = "Repeat the same password."
        return problems
    }
}
