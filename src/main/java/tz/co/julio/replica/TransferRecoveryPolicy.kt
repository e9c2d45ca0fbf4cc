package tz.co.julio.replica

object TransferRecoveryPolicy {
    /**
     * A finished upload's result is reused only under the token that received it, and for a day at
     * most; otherwise its files are sent again.
     */
    fun needsRestage(record: org.json.JSONObject, now: Long, fingerprint: String): Boolean =
        record.has("result") && (record.optString("authorization") != fingerprint || now - record.optLong("completed_at") > 24 * 3_600_000L)
}
