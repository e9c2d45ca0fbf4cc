/*
 * Reads a content URI into memory under a size cap, settles its MIME type and filename, optionally
 * re-prepares images, and collects at most one audio extra. Large or moment media then go through
 * the chunked upload; otherwise, or when that yields null, one multipart POST is sent with
 * progress reporting and longer timeouts. On the multipart path the session token is compared with
 * the credential before sending and after the reply, so a changed session cancels the upload.
 * Library file uploads return the nested resource object.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tz.co.julio.replica.media.ReviewedMedia
import tz.co.julio.replica.media.preparedMediaPath

internal suspend fun ReplicaApi.uploadResult(context: Context, maxBytes: Int?, voice: Boolean, path: String, source: Uri, reviewed: ReviewedMedia?, attachments: List<Pair<String, Uri>>, fields: List<Pair<String, String>>, field: String, credential: String, progress: (UploadProgress) -> Unit, target: String?): JSONObject {
    val resolver = context.contentResolver
    // An explicit maxBytes wins; otherwise voice gets 4194304 bytes, library files 31457280 and
    // everything else 15728640, reported as 4, 30 or 15 MB.
    val limit = maxBytes ?: if (voice) 4194304 else if (path == "library/files") 31457280 else 15728640
    val buffer = ByteArrayOutputStream()
    resolver.openInputStream(source)?.use { input ->
        val segment = ByteArray(8192)
        while (true) {
            // Checked per 8 KB block so cancellation stops a long read early.
            currentCoroutineContext().ensureActive()
            val read = input.read(segment)
            if (read < 0) break
            // Checked before writing, so the buffer never exceeds the limit.
            if (buffer.size() + read > limit) throw IOException("Use a file smaller than ${limit / 1024 / 1024} MB.")
            buffer.write(segment, 0, read)
        }
    } ?: throw IOException("The file could not be opened.")
    val mime = if (voice) "audio/mp4" else resolver.getType(source) ?: "application/octet-stream"
    var name = "attachment"
    // A failed query or a null name keeps the default.
    runCatching { resolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) name = it.getString(0) ?: name } }
    name = uploadFilename(name, mime, voice)
    val originalBytes = buffer.toByteArray()
    // Images are re-prepared only when there is no reviewed file, preparedMediaPath is false for
    // the source under this app's files authority, the upload is not voice, and the path is a
    // media path or a group post such as groups/42/posts/new.
    val prepared = if (reviewed?.file == null && !preparedMediaPath(source.authority, "${context.packageName}.files", source.path) && !voice && (path in listOf("library/files", "moments", "moment-media", "business-media") || path.matches(Regex("groups/[^/]+/posts.*")))) UploadImage.prepare(originalBytes, mime, name) else UploadBytes(originalBytes, mime, name)
    require(attachments.size <= 1)
    // Only an audio field on moments or moment-media passes, capped at 524288 bytes.
    val extras = attachments.map { (fieldName, extraUri) -> require(path in listOf("moments", "moment-media") && fieldName == "audio"); val extraBuffer = ByteArrayOutputStream(); resolver.openInputStream(extraUri)?.use { input -> val segment = ByteArray(8192); while (true) { val read = input.read(segment); if (read < 0) break; require(extraBuffer.size() + read <= 524288) { "Choose a prepared audio clip smaller than 512 KB." }; extraBuffer.write(segment, 0, read) } } ?: throw IOException("This audio could not be opened."); fieldName to UploadBytes(extraBuffer.toByteArray(), "audio/mp4", "status-audio.m4a") }
    val uploadFields = listOf("voice" to if (voice) "1" else "0", "classification" to "internal") + fields
    // Chunked upload first when required or above 1 MiB; a null result falls back to a single multipart request.
    if (field == "file" || path == "moment-media") if (path in listOf("library/files", "moments", "moment-media", "business-media") && (path == "moment-media" || useChatChunks(path, prepared.mime, prepared.bytes.size) || prepared.bytes.size + (extras.sumOf { it.second.bytes.size }) > 1024 * 1024)) { val effectiveFields = if (path in listOf("moments", "moment-media", "business-media")) uploadFields.filter { it.first !in setOf("voice", "classification") } else uploadFields; val result = uploadChunks(if (path == "business-media") "manager/media" else path, listOf(field to prepared) + extras, effectiveFields, credential, progress, target); if (result != null) return if (path == "library/files") result.getJSONObject("resource") else result }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("voice", if (voice) "1" else "0").addFormDataPart("classification", "internal").apply { fields.forEach { (field, value) -> addFormDataPart(field, value) }; extras.forEach { (field, media) -> addFormDataPart(field, media.name, media.bytes.toRequestBody(media.mime.toMediaType())) } }.addFormDataPart(field, prepared.name, prepared.bytes.toRequestBody(prepared.mime.toMediaType())).build()
    // Fails before sending if the session has moved to another token.
    if (session.token != credential) throw CancellationException("Session changed")
    progress(UploadProgress("Uploading media"))
    // Upload-only client with longer timeouts; the shared client keeps its own settings.
    val uploadClient = client.newBuilder().writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).callTimeout(180, TimeUnit.SECONDS).build()
    val request = Request.Builder().url(endpoint(path)).header("Accept", "application/json").header("X-Replica-Version-Code", BuildConfig.VERSION_CODE.toString()).header("Accept-Language", UiLanguages.current).header("Authorization", "Bearer $credential").post(ProgressRequestBody(body, progress)).build()
    return uploadClient.newCall(request).awaitUpload().use { response ->
        val result = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse {
            json("message" to if (response.code == 413) "The server upload limit is too small for this clip. Your selection is kept; retry after the server is updated." else "Upload service unavailable (HTTP ${response.code}). Your selection is kept. Please retry.")
        }
        // Checked again so a reply for a replaced session is never returned.
        if (session.token != credential) throw CancellationException("Session changed")
        if (!response.isSuccessful) throw serverFailure(response.code, result, credential)
        if (path == "library/files") result.getJSONObject("resource") else result
}}
