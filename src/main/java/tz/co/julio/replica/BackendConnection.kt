/*
 * Lists the states a backend connection can report, from unknown through checking to ready.
 */
package tz.co.julio.replica

enum class BackendConnection { UNKNOWN, OFFLINE, CHECKING, UNAVAILABLE, READY }
