/*
 * Suspends inside a call's control scope until cancelled; it never returns normally.
 */
package tz.co.julio.replica

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.awaitCancellation

suspend fun CallControlScope.awaitCallCancellation(): Nothing = awaitCancellation()
