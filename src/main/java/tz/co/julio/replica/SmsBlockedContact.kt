/*
 * A blocked sender: its preference key, and its number, which is null when decryption fails.
 */
package tz.co.julio.replica

data class SmsBlockedContact(
    val key: String,
    val number: String?
)
