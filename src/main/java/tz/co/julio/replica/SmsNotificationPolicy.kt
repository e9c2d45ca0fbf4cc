/*
 * Pure decision rules for SMS notifications: which sender title to show, whether a notification
 * action may run, and whether a notification may be cleared.
 */
package tz.co.julio.replica

object SmsNotificationPolicy {
    fun sender(number: String, name: String?, contactsAllowed: Boolean, previews: Boolean, locked: Boolean) =
        NotificationPolicy.senderTitle(
            if (contactsAllowed && name != null) name.ifBlank { number } else number,
            previews,
            locked,
        )

    fun actionAllowed(
        owner: Int,
        currentOwner: Int,
        hasToken: Boolean,
        appLocked: Boolean,
        threadProtected: Boolean,
        previews: Boolean,
        reply: Boolean,
    ) = owner > 0 &&
        owner == currentOwner &&
        hasToken &&
        !appLocked &&
        !threadProtected &&
        (!reply || previews)

    fun mayClear(notificationTime: Long, readThrough: Long) =
        readThrough > 0 && notificationTime <= readThrough
}
