/*
 * Opens the SMS composer for a phone number, optionally on behalf of a pending forward, and merges
 * the given text into that recipient's saved draft. Access is checked against the live session at
 * the start and again after the draft read suspends. A changed revision makes the call return
 * silently. Refusals become notices, other errors go to failure, and smsPreparing is cleared on
 * every exit.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException

internal suspend fun InboxModel.runPrepareSms(
    owner: Int,
    credential: String,
    forward: SmsForwardDraft?,
    phone: String,
    text: String,
    revision: Long,
    name: String
) {
    try {
        check(SmsRecipientPolicy.authorized(
            owner,
            credential,
            app.session.userId,
            app.session.token,
            mutable.value.appLocked || app.session.clientLocked
        )) { "Unlock Ciao before preparing SMS." }
        // A forward counts only while it is still the current smsForwardDraft and passes the owner
        // check; otherwise the call ends without any message.
        if (
            forward != null &&
            (smsForwardDraft !== forward ||
                !SmsRecipientPolicy.authorized(forward.owner, forward.credential, owner, credential, false))
        ) return@runPrepareSms
        val address = SmsPolicy.number(phone) ?: throw IllegalArgumentException("Choose a valid phone number.")
        // The canonical key is used for the block, privacy and draft lookups, so all three refer
        // to the same contact.
        val key = canonicalSmsNumber(app, address)
        if (app.smsBlocks.blocked(key)) {
            throw SmsRecipientFailure("Unblock the destination SMS contact before continuing.")
        }
        if (app.smsPrivacy.locked(key)) {
            throw SmsRecipientFailure("Unlock the destination SMS chat before continuing.")
        }

        // Merge the incoming text into the recipient's saved composer draft.
        val existing = app.drafts.read(composerDraftKey("sms", key), owner)
        val stored = SmsRecipientPolicy.appendDraft(existing, text)
        // A newer preparation or a changed session silently supersedes this one.
        if (revision != smsPrepareRevision || !SmsRecipientPolicy.authorized(
            owner,
            credential,
            app.session.userId,
            app.session.token,
            mutable.value.appLocked || app.session.clientLocked
        )) return@runPrepareSms

        // Destination access is checked again after the draft read suspended.
        if (app.smsPrivacy.locked(key) || app.smsBlocks.blocked(key)) {
            throw SmsRecipientFailure("Unlock or unblock the destination SMS chat before continuing.")
        }
        // The forward may have been replaced while the draft read suspended, so it is compared
        // again just before the composer opens.
        if (forward != null && smsForwardDraft !== forward) return@runPrepareSms
        cancelSmsForward()
        openExtraDestination("SMS")
        openSms(name, key, stored)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown ahead of the generic Exception catch so the coroutine stops
        // instead of reporting a failure.
        throw cancelled
    } catch (refusal: SmsRecipientFailure) {
        notice(refusal.message.orEmpty())
    } catch (cause: Exception) {
        failure(cause)
    } finally {
        smsPreparing = false
    }
}
