package tz.co.julio.replica

/*
 * Signs the user out after access has been revoked, clearing private data and keeping only the
 * display preferences in the new state.
 */
internal suspend fun InboxModel.revokeAccess() {
    // Read before userId is reset to 0, so invalidate() targets the revoked account.
    val revokedAccount = app.session.userId
    waiting?.cancel()
    waiting = null
    deferredUnlock = null
    pendingConversation = null
    app.calls.leave()
    app.session.token = null
    app.clearPrivateData()
    app.session.accounts.invalidate(revokedAccount)
    app.session.userId = 0
    PushRegistration.cancel(app)
    Outbox.cancel(app)
    failedDrafts.clear()
    acknowledged.clear()
    realtime.stop()
    val preserved = mutable.value
    // Dark mode and the audio profile come from the session; googleEnabled is carried over from
    // the previous state.
    mutable.value = InboxState(
        notice = "Access revoked. Sign in again.",
        dark = app.session.dark,
        googleEnabled = preserved.googleEnabled,
        audioProfile = app.session.audioProfile
    )
}
