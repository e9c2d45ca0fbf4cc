/*
 * Calls hold(true) on the app's calls, but only while this ticket owns registration.
 */
package tz.co.julio.replica

suspend fun holdCallTrue(telecom: NativeTelecom, ticket: CallRegistrationGate.Ticket) {
    if (telecom.registration.owns(ticket)) telecom.app.calls.hold(true)
}
