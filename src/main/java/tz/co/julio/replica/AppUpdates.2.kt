/*
 * Converts app release and delta-download metadata to JSON and parses it back, returning null
 * instead of throwing. Parsing reads the release's code and byte size first, since every delta is
 * checked against them. Deltas pass through parseDelta, then valid, then distinctBy, which keeps
 * the first delta for each fromCode. The built AppRelease must also pass valid. Any missing or
 * mistyped required field throws inside runCatching and ends as null.
 */
package tz.co.julio.replica

import org.json.JSONArray
import org.json.JSONObject

/**
 * The keys written here are the ones parseDelta reads, so a serialized delta parses back.
 */
fun DeltaDownload.toJson() = json(
    "from_code" to fromCode, "base_bytes" to baseBytes, "base_sha256" to baseSha256,
    "bytes" to bytes, "sha256" to sha256, "format" to format
)

/**
 * All six fields are required; a missing or wrongly typed one makes the whole delta null, and the
 * mapNotNull below then drops it.
 */
fun parseDelta(data: JSONObject) = runCatching {
    DeltaDownload(
        data.getInt("from_code"), data.getLong("base_bytes"), data.getString("base_sha256"),
        data.getLong("bytes"), data.getString("sha256"), data.getString("format")
    )
}.getOrNull()

fun AppRelease.toJson() = json(
    "version" to version, "version_code" to code, "min_sdk" to minSdk,
    "bytes" to bytes, "sha256" to sha256,
    "changes" to JSONArray(changes.map { json("kind" to it.kind, "text" to it.text) }),
    "deltas" to JSONArray(deltas.map { it.toJson() })
)

fun parseAppRelease(data: JSONObject) = runCatching {
    val downloadCode = data.getInt("version_code")
    val downloadBytes = data.getLong("bytes")
    // A release listing more than three deltas is treated as offering none.
    var deltas = data.optJSONArray("deltas")
        ?.takeIf { it.length() <= 3 }?.objects().orEmpty()
        .mapNotNull(::parseDelta)
        .filter { it.valid(downloadCode, downloadBytes) }
        .distinctBy { it.fromCode }
    val release = AppRelease(
        version = data.getString("version"), code = downloadCode,
        minSdk = data.getInt("min_sdk"), bytes = downloadBytes,
        sha256 = data.getString("sha256"),
        changes = data.optJSONArray("changes")?.objects().orEmpty()
            .map { UpdateChange(it.getString("kind"), it.getString("text")) },
        deltas = deltas
    )
    // A release that fails its own validity check becomes null even when every field parsed.
    release.takeIf { it.valid() }
}.getOrNull()
