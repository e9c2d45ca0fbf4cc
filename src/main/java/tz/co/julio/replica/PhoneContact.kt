/*
 * Holds a contact's name and phone number with a nullable normalized value.
 */
package tz.co.julio.replica

data class PhoneContact(val name: String, val phone: String, val normalized: String?)
