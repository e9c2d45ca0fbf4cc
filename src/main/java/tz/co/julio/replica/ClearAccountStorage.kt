package tz.co.julio.replica

internal suspend fun InboxModel.clearAccountStorage(
    expectedUserId: Int,
    expectedToken: String,
    category: String
) {
    // Abort if the signed-in account changed since the clear was requested.
    check(app.session.userId == expectedUserId && app.session.token == expectedToken) { "Account changed" }
    // An unmatched category clears nothing. A failed account check throws IllegalStateException,
    // which callers catching Exception handle.
    when (category) {
        "Voice messages" -> app.mediaManager.clearFolder("private-audio")
        "Cached avatars" -> app.avatars.clear()
        "Downloaded media" -> app.mediaManager.clearFolder("private-media")
    }
}
