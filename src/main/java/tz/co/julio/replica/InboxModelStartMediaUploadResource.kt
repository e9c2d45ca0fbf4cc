package tz.co.julio.replica

import android.net.Uri
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Progress from a superseded job is dropped.
 */
internal suspend fun InboxModel.uploadMediaResource(
    retry: MediaUploadRetry,
    resourceUri: Uri,
    expectedJob: Job,
    index: Int,
): JSONObject = api.upload(
    app,
    resourceUri,
    retry.voice,
    reportProgress = true,
    onProgress = { progress ->
        if (attachmentUploadJob == expectedJob) {
            // Counts include files already finished. With 2 completed, index 0 and 3 remaining,
            // this shows 3 of 5.
            attachmentUpload.value = progress.copy(
                index = retry.completed.size + index + 1,
                total = retry.completed.size + retry.uris.size,
            )
        }
    },
    conversationId = retry.target,
)
