/*
 * Posts one notification saying a release is ready to install, and tapping it or its action opens
 * MainActivity with the replica_update_open extra set. The channel is registered first, and the
 * notification is then built and posted under the fixed ID, so a later call replaces the earlier
 * notification instead of adding another.
 */
package tz.co.julio.replica

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object UpdateNotifications {
    private const val CHANNEL = "replica-app-updates"
    const val ID = 908017

    fun ready(context: Context, release: AppRelease) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Downloads and ready-to-install Ciao updates"
            }
        )
        // The channel is still created when notifications are off; only the posting step is
        // skipped.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val open = PendingIntent.getActivity(
            context,
            ID,
            Intent(context, MainActivity::class.java).putExtra("replica_update_open", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Ciao ${release.version} is ready")
            .setContentText("Tap to review and install. Your chats stay with you.")
            .setAutoCancel(true)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .addAction(0, "Review update", open)
            .build()
        // A SecurityException, such as a denied notification permission, drops the notification
        // silently.
        try { NotificationManagerCompat.from(context).notify(ID, notification) } catch (_: SecurityException) {}
    }
}
