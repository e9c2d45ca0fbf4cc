package tz.co.julio.replica

import android.util.LruCache

/** Recently opened private media kept decrypted in memory, up to 24 MiB, least recently used out first. */
class WarmCache : LruCache<String, ByteArray>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ByteArray): Int = value.size
}
