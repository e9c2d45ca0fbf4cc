/*
 * An IllegalStateException subtype that marks biometric failures and can wrap a cause.
 */
package tz.co.julio.replica

class BiometricFailure(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
