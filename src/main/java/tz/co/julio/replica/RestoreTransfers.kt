/*
 * Restores transfers through the app, but only while the session client isn't locked.
 */
package tz.co.julio.replica

internal suspend fun restoreTransfers(model: InboxModel) {
    if (!model.app.session.clientLocked) model.app.transfers.restore()
}
