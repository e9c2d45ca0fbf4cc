package tz.co.julio.replica

/**
 * SMS text on its way to another SMS chat, for the account and token it was chosen under; number
 * and body are the chat it came from and its unsent text. Compared by identity, so a newer forward
 * replaces an older one.
 */
class SmsForwardDraft(val owner: Int, val credential: String, val text: String, val number: String, val body: String)
