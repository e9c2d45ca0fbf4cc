package tz.co.julio.replica

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * DownloadManager's word that a download ended: the update's verification starts at once instead of
 * after its delay. The manifest registers it, so it runs even when the app is not open.
 */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as ReplicaApp).updates.downloadCompleted(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
    }
}
