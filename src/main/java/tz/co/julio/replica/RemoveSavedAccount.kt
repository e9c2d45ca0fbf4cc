/*
 * Removes a saved account while setting Compose state for the UI. It revokes the credential,
 * clears that owner's history, SMS store, biometric locks and security data, and then removes the
 * account.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun removeSavedAccount(
    active: Int,
    model: InboxModel,
    account: SavedAccount,
    state: State<InboxState>,
    revision: MutableIntState,
    removing: MutableState<SavedAccount?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // If the signed-in user changed since the switcher opened, it aborts before touching any
        // data.
        if (active != model.app.session.userId) {
            throw IllegalStateException("Your account changed. Open the account switcher again.")
        }
        account.credential?.let { model.api.revokeSavedSession(it) }
        model.app.history.clearOwner(account.owner)
        model.app.carrierSms.store.clearOwner(account.owner)
        model.app.biometricLocks.clearOwner(account.owner, account.credential)
        model.app.session.clearAccountSecurity(account.owner)
        val current = state.value.user?.let(model.app.session::activeAccount)
        model.app.session.accounts.remove(account.owner, current)
        // The revision bump signals to readers that the account list changed.
        revision.intValue = revision.intValue + 1
        removing.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = userMessage(e)
        removing.value = null
    } finally {
        // Runs on success, failure and cancellation.
        busy.value = false
    }
}
