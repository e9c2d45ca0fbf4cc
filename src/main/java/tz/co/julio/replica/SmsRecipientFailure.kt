/*
 * Carries a user-facing message for rejected SMS draft input as an IllegalArgumentException.
 */
package tz.co.julio.replica

class SmsRecipientFailure(message: String) : IllegalArgumentException(message)
