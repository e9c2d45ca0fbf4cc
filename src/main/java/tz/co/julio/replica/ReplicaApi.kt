/*
 * Wraps an OkHttp client that talks to the mobile API under the configured origin, adding bearer
 * tokens from the session and refusing traffic while the session reports the connection paused.
 * Most authenticated operations capture the session token first and compare it again after the
 * network work; if the token has changed, they throw CancellationException so a result fetched for
 * one account is not returned after a switch. Uploads flow from upload into uploadResult, then
 * through uploadChunks, which may stage a record in the app's transfers store, and then
 * sendChunks. sendChunks opens a server upload session, sends 256 KiB chunks with retries and asks
 * the server to complete it. Blocking work runs on Dispatchers.IO, and suspending calls go through
 * awaitUpload so that cancelling the coroutine cancels the HTTP call.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * When application is null, revocations are not emitted, uploadChunks stages no transfer records
 * and runs without the shared execution lock, and resumeTransfer fails with IllegalStateException.
 */
class ReplicaApi(val session: SecureSession, private val application: ReplicaApp? = null) {
    /**
     * Volatile so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    internal var serverClockOffset: Long = 0

    // The system property replica.origin points the app at another server (the stub backend in tries and tests).
    val origin: HttpUrl = (System.getProperty("replica.origin") ?: "https://replica.example/").toHttpUrl()
    /**
     * The base client has a 12 s connect and 25 s read timeout and follows no redirects, so a 3xx
     * reaches the caller as an ordinary unsuccessful response. Every derived client made with
     * newBuilder keeps the pause interceptor.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val path = chain.request().url.encodedPath
            // These paths still pass while paused: the endpoint that changes the pause itself,
            // plus logout and reset.
            val exempt = path.endsWith("/connection-pause") || path.endsWith("/auth/logout") || path.endsWith("/auth/reset")
            if (session.connectionPaused && !exempt) {
                throw ConnectionPausedException()
            }
            // The pause is checked again after the response arrives, so a pause that starts
            // mid-call still discards the answer.
            chain.proceed(chain.request()).also {
                if (session.connectionPaused && !exempt) {
                    // Closing the response before throwing releases its connection back to the
                    // pool.
                    it.close()
                    throw ConnectionPausedException()
                }
            }
        }
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Built on first use. It shares the base client's pool and interceptor and adds a 40 s limit
     * on the whole call.
     */
    internal val requestClient by lazy {
        client.newBuilder().callTimeout(40, TimeUnit.SECONDS).build()
    }

    /**
     * Revocation is recorded only for a 401 carrying access_revoked whose credential is still the
     * session's token. A 401 for an old token that arrives after an account switch therefore
     * leaves the new session alone. Listeners get the owner and a fingerprint of the token, not
     * the raw token.
     */
    internal fun serverFailure(status: Int, details: JSONObject, credential: String?, retryAfter: Long = 0): ApiFailure {
        if (status == 401 && details.optBoolean("access_revoked") && credential != null && session.token == credential) {
            val owner = session.userId
            session.markServerRevoked(owner, credential)
            application?.authorizationRevoked?.tryEmit(ReplicaApp.OwnerRevocation(owner, AccountIsolation.fingerprint(credential)))
        }
        return ApiFailure(status, details, retryAfter)
    }

    /**
     * Uses the given credential, not the session token, so a saved account other than the active
     * one can be detached.
     */
    internal suspend fun detachPush(credential: String) {
        savedSessionRequest("push/devices/current", "DELETE", credential)
    }

    /**
     * Like detachPush, this signs out the account that owns the given credential and leaves the
     * current session untouched.
     */
    internal suspend fun revokeSavedSession(credential: String) {
        savedSessionRequest("auth/logout", "POST", credential)
    }

    /**
     * A 401 counts as done, because the token is already unusable. A 404 on the push device path
     * also counts as done. Any other failure raises ApiFailure saying the saved account was kept.
     * POST sends "{}" because OkHttp rejects a POST with no body.
     */
    private suspend fun savedSessionRequest(path: String, method: String, credential: String) {
        val request = Request.Builder()
            .url(endpoint(path))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $credential")
            .method(method, if (method == "POST") "{}".toRequestBody("application/json".toMediaType()) else null)
            .build()
        // Gives the whole call 3 s, and awaitUpload lets coroutine cancellation abort it.
        val response = client.newBuilder().callTimeout(3, TimeUnit.SECONDS).build().newCall(request).awaitUpload()
        response.use {
            if (!it.isSuccessful && it.code != 401 && !(path == "push/devices/current" && it.code == 404)) {
                throw ApiFailure(it.code, json("message" to "Connect to Ciao and try again. Your saved account has not been removed."))
            }
        }
    }

    /**
     * Blocking; callers must already be off the main thread. Network failures are rethrown as an
     * IOException with the text from userMessage, keeping the original as the cause.
     */
    internal fun execute(request: Request): Response =
        try {
            client.newCall(request).execute()
        } catch (error: IOException) {
            throw IOException(userMessage(error), error)
        }

    internal fun endpoint(path: String): HttpUrl =
        origin.resolve("api/mobile/v1/$path") ?: error("Invalid endpoint")

    /**
     * Takes a complete URL rather than an endpoint path and sends no Authorization header. The
     * body is parsed before the status is checked, so a failure carries the server's JSON in its
     * ApiFailure.
     */
    suspend fun verifyEmail(value: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(value).header("Accept", "application/json").build()
        execute(request).use { response ->
            val data = JSONObject(response.body?.string().orEmpty())
            if (!response.isSuccessful) throw ApiFailure(response.code, data)
            data
        }
    }

    /**
     * Both false and null (state unknown) from ringingState read as not ringing.
     */
    fun ringing(id: String): Boolean = ringingState(id) == true

    /**
     * An id that is not exactly 26 uppercase letters or digits returns false with no request. Any
     * exception, including a paused connection, also yields false.
     */
    suspend fun callEnded(id: String, credential: String): Boolean = withContext(Dispatchers.IO) {
        if (!id.matches(Regex("[A-Z0-9]{26}"))) return@withContext false
        runCatching {
            val request = Request.Builder()
                .url(endpoint("calls/end/$id"))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $credential")
                .build()
            // A plain GET with a 6 s limit; only a 2xx status counts as ended.
            client.newBuilder().callTimeout(6, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrDefault(false)
    }

    /**
     * Blocking, three-valued result: the server's ringing flag on success; false for 401, 403, 404
     * or 410, or when there is no token or the id is malformed; null for any other status or any
     * thrown error. Callers can then tell a definite "not ringing" from a failed lookup.
     */
    fun ringingState(id: String): Boolean? {
        if (!id.matches(Regex("[A-Z0-9]{26}")) || session.token == null) return false
        return runCatching {
            val request = Request.Builder()
                .url(endpoint("calls/push/$id/state"))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${session.token}")
                .build()
            client.newBuilder().callTimeout(6, TimeUnit.SECONDS).build().newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> JSONObject(response.body?.string().orEmpty()).optBoolean("ringing")
                    // These statuses mean the call is gone or not visible to this account, so they
                    // count as a definite no rather than unknown.
                    response.code in setOf(401, 403, 404, 410) -> false
                    else -> null
                }
            }
        }.getOrNull()
    }

    /**
     * Resolves the given URL against the origin through privateMediaUrl; null means it is not
     * usable as private media.
     */
    fun privateMedia(url: String): HttpUrl? = privateMediaUrl(origin, url)

    /**
     * The lease is added as a query parameter and the credential is passed in by the caller, not
     * read from the session. The whole photo is held in memory.
     */
    suspend fun openPhoto(path: String, lease: String, credential: String): ByteArray = withContext(Dispatchers.IO) {
        execute(
            Request.Builder()
                .url((privateMedia(path) ?: throw IOException("This photo is not available.")).newBuilder().addQueryParameter("lease", lease).build())
                .header("Authorization", "Bearer $credential")
                .build(),
        ).use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, json("message" to "This photo is not available."))
            // A missing body is turned into an IOException rather than an empty array.
            response.body?.bytes() ?: throw IOException("Empty file.")
        }
    }

    /**
     * Streams a file into cache/downloads and returns a content URI for it. The token is captured
     * at the start so the result can be dropped if the account changes during the transfer.
     */
    suspend fun download(context: Context, path: String, name: String): Uri = withContext(Dispatchers.IO) {
        val credential = session.token
        val directory = File(context.cacheDir, "downloads").apply { mkdirs() }
        // Before each download, any cached download last modified more than 600,000 ms (ten
        // minutes) ago is deleted. listFiles gives null if the directory cannot be read, which
        // skips the cleanup.
        directory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 600_000 }?.forEach(File::delete)
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, and
        // the result is cut to 100 characters. For example, "my file (1).pdf" becomes
        // "my_file__1_.pdf". The random UUID prefix keeps two downloads of the same name apart.
        val file = File(directory, "${UUID.randomUUID()}-${name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(100)}")
        try {
            // Allows up to three minutes for the whole download.
            client.newBuilder().callTimeout(3, TimeUnit.MINUTES).build().newCall(
                Request.Builder()
                    .url(endpoint(path))
                    .header("Accept", "application/octet-stream")
                    .header("Authorization", "Bearer $credential")
                    .build(),
            ).awaitUpload().use { response ->
                if (!response.isSuccessful) throw IOException("This file is not available for download.")
                val body = response.body ?: throw IOException("Empty file.")
                // contentLength is -1 when the server sends no length, which passes this early
                // check; the copy loop then enforces the same 31,457,280-byte limit.
                if (body.contentLength() > 30 * 1024 * 1024) throw IOException("File is too large.")
                body.byteStream().use { source ->
                    file.outputStream().use { target ->
                        val buffer = ByteArray(8_192)
                        var total = 0
                        while (true) {
                            val copied = source.read(buffer)
                            if (copied < 0) break
                            total += copied
                            // The total is checked before writing, so the file on disk never grows
                            // past the limit.
                            if (total > 30 * 1024 * 1024) throw IOException("File is too large.")
                            target.write(buffer, 0, copied)
                        }
                    }
                }
                // Checked after the bytes are written; the catch below then deletes the file, so
                // data fetched for a previous account is not exposed.
                if (session.token != credential) throw CancellationException("Session changed")
            }
            // The authority must match a FileProvider whose configured paths cover the cache
            // downloads directory, or getUriForFile throws IllegalArgumentException.
            FileProvider.getUriForFile(context, "tz.co.julio.replica.files", file)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    // Callers name the pinned token credential, token, authToken or reference, the body payload or
    // body, and authenticated auth: each is the same parameter.
    // A POST whose answer the caller reads.
    suspend fun post(path: String, data: JSONObject?): JSONObject = call(path, "POST", data)

    /**
     * Each alias group collapses in order. The body is data, then payload, then body. The token is
     * expectedToken, then credential, token, authToken, then reference. So call("x", payload = a,
     * body = b) sends a. auth defaults to authenticated, so if both are passed, auth wins.
     */
    suspend fun call(
        path: String, method: String = "GET", data: JSONObject? = null, authenticated: Boolean = true, expectedToken: String? = null,
        credential: String? = null, token: String? = null, authToken: String? = null, reference: String? = null,
        payload: JSONObject? = null, body: JSONObject? = null, auth: Boolean = authenticated,
    ): JSONObject = call(path, method, data ?: payload ?: body, auth, expectedToken ?: credential ?: token ?: authToken ?: reference)

    /**
     * The credential is pinned before the call. If the session token differs from it at any
     * checkpoint, whether on success or on failure, CancellationException replaces the result or
     * error. With no token and no pinned credential, the 401 ApiFailure passes through, because
     * null equals null at the later checks. Unauthenticated calls skip every check.
     */
    private suspend fun call(path: String, method: String, data: JSONObject?, authenticated: Boolean, expectedToken: String?): JSONObject {
        val credential = if (authenticated) expectedToken ?: session.token else null
        val result = try {
            withContext(Dispatchers.IO) {
                if (authenticated) {
                    val token = session.token ?: throw ApiFailure(401, json("message" to "Unauthenticated."))
                    // A caller-pinned token that is no longer current is refused before any
                    // request is sent.
                    if (credential != null && credential != token) throw CancellationException("Session changed")
                }
                performCall(authenticated, credential, method, data, path)
            }
        } catch (error: Exception) {
            if (authenticated && session.token != credential) throw CancellationException("Session changed")
            throw error
        }
        if (authenticated && session.token != credential) throw CancellationException("Session changed")
        return result
    }

    /**
     * onProgress defaults to progress, so either name works; if both are given, onProgress is
     * used. Voice uploads skip review, and so does a context whose application is not ReplicaApp.
     */
    internal suspend fun upload(
        context: Context,
        uri: Uri,
        voice: Boolean = false,
        path: String = "library/files",
        field: String = "file",
        maxBytes: Int? = null,
        fields: List<Pair<String, String>> = emptyList(),
        attachments: List<Pair<String, Uri>> = emptyList(),
        cropOnly: Boolean = false,
        progress: (UploadProgress) -> Unit = {},
        target: String? = null,
        // Callers name the progress callback progress or onProgress: the same parameter.
        onProgress: (UploadProgress) -> Unit = progress,
    ): JSONObject {
        val credential = session.token
        val reviewed = if (voice) null else (context.applicationContext as? ReplicaApp)?.mediaReviews?.review(
            context,
            uri,
            cropOnly,
            when {
                // Library files have no duration cap here, Moments are capped at 60_000 and
                // everything else at 120_000. The size cap is 30 MiB for library files and 15 MiB
                // otherwise.
                path == "library/files" -> Long.MAX_VALUE
                path in setOf("moments", "moment-media") -> 60_000L
                else -> 120_000L
            },
            if (path == "library/files") 30L * 1024 * 1024 else 15L * 1024 * 1024,
        )
        // Review can take time, so the account is checked again and the reviewed copy is removed
        // if it changed.
        if (session.token != credential) {
            reviewed?.file?.delete()
            throw CancellationException("Session changed")
        }
        val effectiveFile = reviewed?.uri ?: uri
        onProgress(UploadProgress("Reading media"))
        val result = try {
            // The file is read, checked against its limit, prepared and sent by uploadResult.
            withContext(Dispatchers.IO) {
                // A missing token at the start means there is no account to upload for, which is
                // treated as a session change.
                uploadResult(context, maxBytes, voice, path, effectiveFile, reviewed, attachments, fields, field, credential ?: throw CancellationException("Session changed"), onProgress, target)
            }
        } catch (error: Exception) {
            if (session.token != credential) throw CancellationException("Session changed")
            throw error
        } finally {
            // NonCancellable lets the temporary reviewed file be deleted even when the upload was
            // cancelled.
            reviewed?.file?.let { file -> withContext(NonCancellable + Dispatchers.IO) { file.delete() } }
        }
        if (session.token != credential) throw CancellationException("Session changed")
        return result
    }

    /**
     * Owner and token are snapshotted, then rechecked after each store read together with
     * clientLocked. A stored result is returned as-is unless TransferRecoveryPolicy says the
     * record must be restaged for the current time and credential fingerprint. In that case the
     * record is invalidated and sent again.
     */
    internal suspend fun resumeTransfer(id: String): JSONObject = withContext(Dispatchers.IO) {
        val app = application ?: throw IllegalStateException("Open the app before resuming media.")
        val owner = session.userId
        val credential = session.token
        val record = app.transfers.record(id)
        if (session.userId != owner || session.token != credential || session.clientLocked) throw CancellationException("Session changed")
        if (record != null && credential != null &&
            TransferRecoveryPolicy.needsRestage(
                record,
                System.currentTimeMillis(),
                AccountIsolation.fingerprint(credential),
            )
        ) {
            app.transfers.invalidate(id)
        } else {
            record?.optJSONObject("result")?.let { return@withContext it }
        }
        val (transfer, parts, fields) = app.transfers.payload(id)
        if (session.userId != owner || session.token != credential || session.clientLocked) throw CancellationException("Session changed")
        transfer.optJSONObject("result")?.let { return@withContext it }
        // A blank target, or the literal text "null", is treated as having no target.
        val target = transfer.optString("target").takeUnless { it.isBlank() || it == "null" }
        // A null return means the server lacks chunked upload and the file was small. That
        // fallback is not possible when resuming, so it becomes an error.
        uploadChunks(transfer.getString("path"), parts, fields, credential, {}, target)
            ?: error("Update the server before resuming this upload.")
    }

    /**
     * Only library/files and moment-media are staged in the transfers store. Every progress update
     * also goes to the store under the staging owner and credential. Sending runs under
     * transfers.execution, so one app instance sends one chunked upload at a time. When the result
     * is null, the staged record's status is not updated.
     */
    internal suspend fun uploadChunks(
        path: String,
        parts: List<Pair<String, UploadBytes>>,
        fields: List<Pair<String, String>>,
        credential: String?,
        onProgress: (UploadProgress) -> Unit,
        target: String? = null,
    ): JSONObject? {
        val app = application
        val owner = session.userId
        val transfer = if (app != null && path in setOf("library/files", "moment-media")) {
            app.transfers.stage(path, parts, fields, target, owner, credential)
        } else {
            null
        }
        val progress: (UploadProgress) -> Unit = {
            onProgress(it)
            transfer?.let { id -> app!!.transfers.progress(id, it, owner, credential) }
        }
        try {
            val result = if (app == null) {
                sendChunks(path, parts, fields, credential, progress)
            } else {
                app.transfers.execution.withLock { sendChunks(path, parts, fields, credential, progress) }
            }
            if (transfer != null && result != null) app!!.transfers.update(transfer, "complete", result, owner, credential)
            return result
        } catch (error: CancellationException) {
            // A cancelled upload is parked as waiting; NonCancellable ensures the store update
            // still runs.
            if (transfer != null) withContext(NonCancellable) { app!!.transfers.update(transfer, "waiting", null, owner, credential) }
            throw error
        } catch (error: Exception) {
            if (transfer == null) throw error
            // IOExceptions that are not ApiFailure, and ApiFailure with status 5xx, 408 or 429,
            // mark the transfer as waiting; everything else marks it failed. For example, 503 or a
            // timeout gives waiting, while 413 or a failed require gives failed.
            val retry = error is IOException && (error !is ApiFailure || error.status >= 500 || error.status == 408 || error.status == 429)
            app!!.transfers.update(transfer, if (retry) "waiting" else "failed", null, owner, credential)
            // A server Retry-After value pushes the transfer's next attempt later.
            if (error is ApiFailure && error.retryAfter > 0) {
                app.transfers.defer(transfer, error.retryAfter, owner, credential)
            }
            // Automatic retry is scheduled only if the same user is still signed in.
            if (retry && session.userId == owner) app.transfers.schedule(transfer)
            throw error
        }
    }

    /**
     * Needs the pinned credential to still be current. The manifest lists each part's field, file
     * name, byte size and lowercase hex SHA-256, so the server can check what arrives.
     */
    private suspend fun sendChunks(
        path: String,
        parts: List<Pair<String, UploadBytes>>,
        fields: List<Pair<String, String>>,
        credential: String?,
        onProgress: (UploadProgress) -> Unit,
    ): JSONObject? {
        if (credential == null || session.token != credential) error("Check failed.")
        val files = JSONArray(parts.map { (name, file) ->
            json(
                "field" to name,
                "name" to file.name,
                "size" to file.bytes.size,
                "sha256" to MessageDigest.getInstance("SHA-256").digest(file.bytes).joinToString("") { "%02x".format(it) },
            )
        })
        onProgress(UploadProgress("Starting secure upload"))
        // Opening the session goes through call with the pinned credential, so an account switch
        // surfaces as CancellationException here.
        val start = try {
            call(
                "media/uploads",
                "POST",
                json("purpose" to path, "files" to files, "fields" to JSONArray(fields.map { JSONArray(listOf(it.first, it.second)) })),
                expectedToken = credential,
            )
        } catch (error: ApiFailure) {
            // A 404 means the server has no chunked uploads. Moment drafts fail with 503. Parts
            // totalling at most 1,900,000 bytes return null so the caller can send them another
            // way. Larger uploads fail with chunk_transport_unavailable.
            if (error.status != 404) throw error
            if (path == "moment-media") {
                throw ApiFailure(503, json("message" to "Update the server before uploading Moment drafts. Your selection is kept."))
            }
            if (parts.sumOf { it.second.bytes.size } <= 1_900_000) return null
            throw ApiFailure(503, json(
                "code" to "chunk_transport_unavailable",
                "message" to "Upload support needs a server update. Your clip is kept; please try again later.",
            ))
        }
        val id = start.getString("id")
        // A session id that is not a UUID fails with IllegalArgumentException before it is placed
        // into chunk URLs.
        require(runCatching { java.util.UUID.fromString(id) }.isSuccess)
        // The server can report the upload already finished, for example an identical earlier
        // upload; its result is then returned without sending anything.
        if (start.optBoolean("completed")) return start.getJSONObject("result")
        val chunkBytes = start.getInt("chunk_bytes")
        // Any chunk size other than 262,144 bytes fails here.
        require(chunkBytes == 256 * 1024)
        val totalBytes = parts.sumOf { it.second.bytes.size.toLong() }
        var uploadedBytes = 0L
        // Each chunk gets 45 s to write, 2 minutes to read the answer and 150 s in total.
        val uploadClient = client.newBuilder()
            .writeTimeout(45, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.MINUTES)
            .callTimeout(150, TimeUnit.SECONDS)
            .build()
        // Chunk indexes restart at 0 for each field. A 600,000-byte file sends chunk 0 (bytes 0 to
        // 262,143), chunk 1 (262,144 to 524,287) and chunk 2 (524,288 to 599,999, 75,712 bytes).
        parts.forEach { (field, file) ->
            val received = start.optJSONObject("received")?.optJSONArray(field)
            var index = 0
            var offset = 0
            while (offset < file.bytes.size) {
                if (session.token != credential) throw CancellationException("Session changed")
                // The server's received list for this field holds indexes it already stored;
                // missing entries read as -1 and never match.
                if (received == null || (0 until received.length()).none { received.optInt(it, -1) == index }) {
                    val end = minOf(offset + chunkBytes, file.bytes.size)
                    val chunk = file.bytes.copyOfRange(offset, end)
                    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("field", field)
                        .addFormDataPart("index", index.toString())
                        .addFormDataPart("chunk", "chunk.bin", chunk.toRequestBody("application/octet-stream".toMediaType()))
                        .build()
                    // Up to three attempts per chunk. A 4xx other than 429 fails at once. A 429
                    // waits 15 s; other errors wait 750 ms, then 1,500 ms. The same body is
                    // re-sent on each attempt.
                    var attempt = 0
                    while (true) {
                        try {
                            val request = Request.Builder()
                                .url(endpoint("media/uploads/$id/chunk"))
                                .header("Accept", "application/json")
                                .header("Authorization", "Bearer $credential")
                                .post(body)
                                .build()
                            uploadClient.newCall(request).awaitUpload().use { response ->
                                val data = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse {
                                    json("message" to "Upload connection interrupted. Please retry.")
                                }
                                if (!response.isSuccessful) throw ApiFailure(response.code, data)
                                // A success without received=true raises IllegalArgumentException,
                                // which the catch below retries like a network error.
                                require(data.optBoolean("received")) { "Upload acknowledgement missing." }
                            }
                            break
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            if (error is ApiFailure && error.status < 500 && error.status != 429) throw error
                            if (attempt >= 2) throw error
                            delay(if (error is ApiFailure && error.status == 429) 15_000L else 750L * (attempt + 1))
                            attempt++
                        }
                    }
                    uploadedBytes += chunk.size
                    offset = end
                } else {
                    // The server already holds this chunk.
                    val count = minOf(chunkBytes, file.bytes.size - offset)
                    offset += count
                    uploadedBytes += count
                }
                // Progress is reported after every chunk, whether it was sent or skipped.
                onProgress(UploadProgress("Uploading media", uploadedBytes, totalBytes))
                index++
            }
        }
        if (session.token != credential) throw CancellationException("Session changed")
        onProgress(UploadProgress("Finishing server validation", totalBytes, totalBytes))
        var completionError: Exception? = null
        // Completion gets three attempts. ApiFailure with a status outside 429, 500, 502, 503 and
        // 504 is rethrown. Errors that are not IOException are rethrown. Otherwise the code waits
        // 15 s for a 429, or 1.5 s then 3 s, with no wait after the last attempt.
        repeat(3) { attempt ->
            try {
                return withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(endpoint("media/uploads/$id/complete"))
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer $credential")
                        .post("{}".toRequestBody("application/json".toMediaType()))
                        .build()
                    uploadClient.newCall(request).awaitUpload().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiFailure(response.code, runCatching { JSONObject(text) }.getOrElse {
                            json("message" to "Upload connection interrupted. Please retry.")
                        })
                        JSONObject(text)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is ApiFailure && error.status !in setOf(429, 500, 502, 503, 504)) throw error
                if (error !is IOException) throw error
                completionError = error
                if (attempt < 2) delay(if (error is ApiFailure && error.status == 429) 15_000L else 1_500L * (attempt + 1))
                // The account is rechecked after each wait so that completion is not requested for
                // a different session.
                if (session.token != credential) throw CancellationException("Session changed")
            }
        }
        // After three retryable failures, the last one is thrown.
        throw completionError ?: IOException("Upload completion unavailable. Your selection is kept; try again.")
    }

}

/** Thrown instead of sending while this phone's connection is paused. */
class ConnectionPausedException : IOException("Ciao is paused on this phone. Resume it to connect.")

/** Runs the call without blocking the coroutine; cancelling the coroutine cancels the call. */
suspend fun okhttp3.Call.awaitUpload(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    /**
     * onResponse resumes the coroutine with the response; if the coroutine was already cancelled,
     * the supplied handler closes the response so its connection is not leaked. onFailure resumes
     * with the IOException.
     */
    enqueue(object : okhttp3.Callback {
        override fun onResponse(call: okhttp3.Call, response: Response) = continuation.resume(response) { response.close() }
        override fun onFailure(call: okhttp3.Call, e: IOException) = continuation.resumeWithException(e)
    })
}
