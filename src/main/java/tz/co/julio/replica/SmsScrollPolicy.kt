package tz.co.julio.replica

// Follow only genuine new messages that the user could be viewing. An incoming
// message while they read older messages must not yank the list downward.
fun shouldScrollSmsToLatest(
    previous: String?,
    latest: String,
    incoming: Boolean,
    nearBottom: Boolean,
): Boolean = previous == null || (previous != latest && (!incoming || nearBottom))
