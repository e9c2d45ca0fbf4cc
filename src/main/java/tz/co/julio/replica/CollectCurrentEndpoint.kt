/*
 * Mirrors the call's current endpoint into telecom.endpoint, dropping values that arrive after
 * this ticket loses registration ownership.
 */
package tz.co.julio.replica

import androidx.core.telecom.CallControlScope

suspend fun CallControlScope.collectCurrentEndpoint(telecom: NativeTelecom, ticket: CallRegistrationGate.Ticket) =
    currentCallEndpoint.collect { if (telecom.registration.owns(ticket)) telecom.endpoint.value = it }
