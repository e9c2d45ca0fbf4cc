/*
 * Declares an empty class that has no fields or methods.
 */
package tz.co.julio.replica

class LocalMathExternalSyntheticBackportWithForwarding0
