// Stand-in for Android's download service behind DownloadManager, which Robolectric's DownloadManager only
// records: each enqueued request's URL (the stub server) is fetched on a thread of its own into the request's
// destination file, its status and bytes so far kept on the request where DownloadManager's query reads them,
// and its end told to the app with ACTION_DOWNLOAD_COMPLETE as the service tells it. Tests name it in
// @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerStandIn : ShadowDownloadManager() {
    @Implementation
    public override fun enqueue(request: DownloadManager.Request): Long {
        // The service's ids are its rows' ids, from 1; Robolectric's count from 0.
        val id = super.enqueue(request).let { if (it == 0L) super.remove(it).let { super.enqueue(request) } else it }
        val download = Shadow.extract<ShadowRequest>(request)
        download.status = DownloadManager.STATUS_PENDING
        val app = RuntimeEnvironment.getApplication()
        thread(isDaemon = true, name = "download-$id") {
            download.status = runCatching {
                OkHttpClient().newCall(Request.Builder().url(download.uri.toString()).build()).execute().use { response ->
                    check(response.isSuccessful)
                    val body = response.body!!
                    download.totalSize = body.contentLength()
                    download.status = DownloadManager.STATUS_RUNNING
                    val file = File(download.destination.path!!).apply { parentFile?.mkdirs() }
                    file.outputStream().use { out ->
                        val buffer = ByteArray(16_384)
                        val input = body.byteStream()
                        while (true) {
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            out.write(buffer, 0, read)
                            download.bytesSoFar += read
                        }
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL
            }.getOrDefault(DownloadManager.STATUS_FAILED)
            val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            app.sendBroadcast(done)
            // Robolectric hands broadcasts only to receivers registered in code; Android also starts the ones
            // the app's manifest declares, on its main thread.
            Handler(Looper.getMainLooper()).post {
                app.packageManager.queryBroadcastReceivers(done, 0).forEach {
                    (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, done)
                }
            }
        }
        return id
    }
}
