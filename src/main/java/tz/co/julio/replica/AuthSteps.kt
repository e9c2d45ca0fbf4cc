/*
 * Splits each auth mode into form steps and finds the first step that holds an errored field.
 */
package tz.co.julio.replica

object AuthSteps {
    fun count(mode: String): Int = when (mode) { "register" -> 3; "login" -> 2; else -> 1 }
    fun fields(mode: String, step: Int): Set<String> = when (mode) {
        "login" -> if (step == 0) setOf("identifier") else setOf("password")
        "register" -> when (step) { 0 -> setOf("name", "email"); 1 -> setOf("phone"); else -> setOf("password", "password_confirmation") }
        else -> setOf("email")
    }
    /**
     * Returns null when no key belongs to any step.
     */
    fun errorStep(mode: String, keys: Set<String>): Int? = (0 until count(mode)).firstOrNull { step -> fields(mode, step).any { it in keys } }
}
