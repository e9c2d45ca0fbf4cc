/*
 * Mirrors the call's available endpoint lists into telecom.endpoints, dropping values that arrive
 * after this ticket loses registration ownership.
 */
package tz.co.julio.replica

import androidx.core.telecom.CallControlScope

suspend fun CallControlScope.collectAvailableEndpoints(telecom: NativeTelecom, ticket: CallRegistrationGate.Ticket) =
    availableEndpoints.collect { if (telecom.registration.owns(ticket)) telecom.endpoints.value = it }
