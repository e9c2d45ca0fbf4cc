/*
 * Uploads one file of a retried batch, numbering its progress across the whole batch.
 */
package tz.co.julio.replica

import android.net.Uri
import kotlinx.coroutines.Job
import org.json.JSONObject

internal suspend fun InboxModel.uploadMediaResource(
    retry: MediaUploadRetry,
    resourceUri: Uri,
    expectedJob: Job,
    index: Int,
): JSONObject = api.upload(
    app,
    resourceUri,
    retry.voice,
    progress = { progress ->
        if (attachmentUploadJob == expectedJob) {
            // With 2 files done and 3 retried, index 0 reports file 3 of 5; a replaced upload
            // job's progress is ignored.
            attachmentUpload.value = progress.copy(
                fileIndex = retry.completed.size + index + 1,
                fileCount = retry.completed.size + retry.uris.size,
            )
        }
    },
    target = retry.target,
)
