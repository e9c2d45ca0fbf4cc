/*
 * Suspends until the given deferred completes; an exceptional completion is rethrown to the
 * caller.
 */
package tz.co.julio.replica

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.awaitRegistration(completion: CompletableDeferred<Unit>) = completion.await()
