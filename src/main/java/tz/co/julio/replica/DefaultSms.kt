/*
 * Bridges the app to the Android SMS content provider: it checks and requests the default SMS
 * role, writes provider rows for sent and received messages, pages device history into JSON
 * message objects, and deletes or marks messages read. Every read and write is gated on session
 * state taken from ReplicaApp. History and unread scans recheck that state once the scan is done.
 * Deletions capture the session token first and re-authorize through requireMutation before each
 * provider step and again before the mirror store deletion. Numbers are compared only after
 * canonicalSmsNumber, memoized per raw address within one scan.
 */
package tz.co.julio.replica

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DefaultSms {
    /**
     * True if the app holds the SMS role (API 29+) or is the reported default SMS package; any
     * exception from either check counts as false.
     */
    fun active(context: Context): Boolean {
        val roleHeld = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true }
                .getOrDefault(false)
        } else {
            false
        }
        return roleHeld || runCatching {
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }.getOrDefault(false)
    }

    fun canRead(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns an intent the caller must launch to ask for the default SMS role; on API 29+ it is
     * null when the role is not available on the device.
     */
    fun request(context: Context): Intent? = if (Build.VERSION.SDK_INT >= 29) {
        context.getSystemService(RoleManager::class.java)
            .takeIf { it.isRoleAvailable(RoleManager.ROLE_SMS) }
            ?.createRequestRoleIntent(RoleManager.ROLE_SMS)
    } else {
        Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
    }

    /**
     * Inserts a provider row and returns its id, parsed from the last segment of the returned
     * content URI; returns null when the app is not the default SMS app, the insert yields no URI,
     * or anything throws.
     */
    fun write(context: Context, number: String, body: String, time: Long, incoming: Boolean): Long? {
        if (!active(context)) return null
        return runCatching {
            val values = ContentValues().apply {
                put(Telephony.Sms.ADDRESS, number)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, time)
                // Incoming rows go to the inbox unread; outgoing rows start in the outbox, already
                // read, with a pending status that update later revises.
                put(Telephony.Sms.TYPE, if (incoming) Telephony.Sms.MESSAGE_TYPE_INBOX else Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                put(Telephony.Sms.READ, if (incoming) 0 else 1)
                put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
            }
            context.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
                ?.lastPathSegment?.toLongOrNull()
        }.getOrNull()
    }

    /**
     * Needs a non-negative provider_id and a sent array, otherwise it does nothing; a missing
     * delivered array is treated as empty, and provider errors are swallowed.
     */
    fun update(context: Context, message: JSONObject) {
        val id = message.optLong("provider_id", -1L)
        if (id < 0 || !active(context)) return
        val sent = message.optJSONArray("sent") ?: return
        val delivered = message.optJSONArray("delivered") ?: JSONArray()
        // The sent and delivered arrays become int lists by index, so a non-integer entry reads as
        // 0.
        val status = SmsPolicy.status(
            List(sent.length(), sent::optInt), List(delivered.length(), delivered::optInt),
            message.optLong("created"), System.currentTimeMillis(),
        )
        runCatching {
            val uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
            val values = ContentValues().apply {
                // Example: status "sending" keeps the row in the outbox with STATUS_PENDING, while
                // "delivery_failed" marks it sent with STATUS_FAILED.
                put(Telephony.Sms.TYPE, when (status) {
                    "failed" -> Telephony.Sms.MESSAGE_TYPE_FAILED
                    "unknown", "sending" -> Telephony.Sms.MESSAGE_TYPE_OUTBOX
                    else -> Telephony.Sms.MESSAGE_TYPE_SENT
                })
                put(Telephony.Sms.STATUS, when (status) {
                    "delivery_failed", "failed" -> Telephony.Sms.STATUS_FAILED
                    "delivered" -> Telephony.Sms.STATUS_COMPLETE
                    else -> Telephony.Sms.STATUS_PENDING
                })
            }
            context.contentResolver.update(uri, values, null, null)
        }
    }

    /**
     * One conversation gets up to 200 rows, the all-conversations view up to 100, both from the
     * newest rows.
     */
    fun history(app: ReplicaApp, owner: Int, number: String? = null): List<JSONObject> =
        page(app, owner, number, limit = if (number == null) 100 else 200).messages

    /**
     * Scans the provider newest first (date, then _id) and returns at most limit messages plus a
     * position to resume from, or an empty page when history is not allowed.
     */
    fun page(
        app: ReplicaApp,
        owner: Int,
        number: String? = null,
        before: SmsPosition? = null,
        exclude: Set<String> = emptySet(),
        limit: Int = 50,
    ): SmsDevicePage {
        if (!smsHistoryAllowed(
                true, canRead(app), owner, app.session.userId,
                app.session.cacheBelongsToSession(owner), app.session.token != null,
                app.session.appLockEnabled && app.session.clientLocked,
            )
        ) return SmsDevicePage(emptyList(), null)
        // The limit is checked only after the access gate, so a refused caller gets an empty page
        // even with an out-of-range limit.
        require(limit in 1..200)
        val messages = ArrayList<JSONObject>()
        val projection = arrayOf("_id", "address", "body", "date", "type", "status", "read")
        val canonicalNumber = number?.let { app.canonicalSmsNumber(it) }
        val plan = SmsHistoryQuery.plan(canonicalNumber, emptyList(), before)
        val cursor = try {
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI, projection,
                plan.selection, plan.arguments?.toTypedArray(),
                "${Telephony.Sms.DATE} DESC, ${Telephony.Sms._ID} DESC",
            )
        } catch (error: SecurityException) {
            // SecurityException is a RuntimeException, so it is rethrown here to keep a permission
            // failure from falling into the retry below.
            throw error
        } catch (error: RuntimeException) {
            // Retry without the number filter and the status column if the provider rejects the query.
            val fallback = SmsHistoryQuery.plan(null, emptyList(), before)
            // The fallback projection has no status column, which is why status and read are later
            // looked up by name instead of by index.
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf("_id", "address", "body", "date", "type", "read"),
                fallback.selection, fallback.arguments?.toTypedArray(),
                "${Telephony.Sms.DATE} DESC, ${Telephony.Sms._ID} DESC",
            )
        } ?: throw IllegalStateException("Device SMS history is unavailable")
        // Scanning stops after 2,500 rows even if fewer messages matched, so sparse conversations
        // may need several pages.
        var scanned = 0
        var nextCursor: SmsPosition? = null
        val phones = exclude.toMutableSet()
        val canonicalAddresses = mutableMapOf<String, String>()
        cursor.use {
            while (it.moveToNext()) {
                val cursorPosition = SmsPosition(it.getLong(3), it.getLong(0))
                nextCursor = cursorPosition
                scanned++
                val address = it.getString(1).orEmpty()
                val phone = canonicalAddresses.getOrPut(address) { app.canonicalSmsNumber(address) }
                // Without a number, phones.add keeps only the newest row per phone and skips
                // phones in exclude; e.g. exclude {A} and rows A, B, B give just the first B. With
                // a number, every row of that canonical number is kept.
                if (phone.isNotBlank() && !app.smsBlocks.blocked(phone) &&
                    ((canonicalNumber == null && phones.add(phone)) ||
                        (canonicalNumber != null && phone == canonicalNumber))
                ) {
                    messages += JSONObject().apply {
                        put("id", "device-" + it.getLong(0))
                        put("provider_id", it.getLong(0))
                        put("number", phone)
                        put("body", it.getString(2).orEmpty())
                        put("created", it.getLong(3))
                        put("incoming", it.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX)
                        // The single-element sent array encodes 2 for failed, 1 for sent and 0 for
                        // any other type, inbox and outbox included.
                        put("sent", JSONArray(listOf(when (it.getInt(4)) {
                            Telephony.Sms.MESSAGE_TYPE_FAILED -> 2
                            Telephony.Sms.MESSAGE_TYPE_SENT -> 1
                            else -> 0
                        })))
                        val statusColumn = it.getColumnIndex(Telephony.Sms.STATUS)
                        // Delivered is 1 only when a status column exists, is not null and equals
                        // STATUS_COMPLETE.
                        val delivered = if (statusColumn >= 0 && !it.isNull(statusColumn) &&
                            it.getInt(statusColumn) == Telephony.Sms.STATUS_COMPLETE
                        ) 1 else 0
                        put("delivered", JSONArray(listOf(delivered)))
                        val readColumn = it.getColumnIndex(Telephony.Sms.READ)
                        // read is omitted when the column is missing or null, and markRead skips
                        // messages without it.
                        if (readColumn >= 0 && !it.isNull(readColumn)) {
                            put("read", it.getInt(readColumn) != 0)
                        }
                    }
                }
                if (messages.size >= limit || scanned >= 2_500) break
                // Only a page cut short by the limits has a continuation position.
                nextCursor = null
            }
        }
        // The session is checked again after the scan; if the user changed, logged out or the app
        // lock engaged meanwhile, the results are dropped.
        return if (app.session.userId == owner && app.session.token != null &&
            (!app.session.appLockEnabled || !app.session.clientLocked)
        ) {
            SmsDevicePage(messages, nextCursor)
        } else {
            SmsDevicePage(emptyList(), null)
        }
    }

    fun remove(app: ReplicaApp, owner: Int, message: JSONObject) =
        removeMessages(app, owner, message.optString("number"), listOf(message))

    /**
     * Throws unless the token still equals the credential captured by the caller and
     * SmsActions.authorized accepts the owner, lock and privacy state; provider deletions also
     * need READ_SMS.
     */
    private fun requireMutation(app: ReplicaApp, owner: Int, number: String, credential: String?, provider: Boolean) {
        val sessionHeld = credential != null && credential == app.session.token
        if (!sessionHeld || !SmsActions.authorized(
                owner, app.session.userId, app.session.token != null,
                app.session.appLockEnabled && app.session.clientLocked,
                app.smsPrivacy.locked(number), provider, active(app),
            )
        ) {
            error("Unlock Ciao and this SMS chat; set Ciao as the default SMS app to delete device SMS.")
        }
        check(!provider || canRead(app)) {
            "Allow SMS access before deleting device messages."
        }
    }

    /**
     * Deletes 1 to 100 messages of one conversation: provider rows first when they have ids, then
     * the mirror store entries by their id field.
     */
    fun removeMessages(app: ReplicaApp, owner: Int, number: String, messages: List<JSONObject>) {
        require(messages.isNotEmpty() && messages.size <= 100)
        val credential = app.session.token
        val canonical = app.canonicalSmsNumber(number)
        require(canonical.isNotBlank() && messages.all {
            app.canonicalSmsNumber(it.optString("number")) == canonical
        }) { "SMS selection belongs to another conversation." }
        // Only positive provider ids are deleted from the provider; messages without one are
        // removed from the mirror store alone.
        val rows = messages.map {
            it.optLong("provider_id", -1L)
        }.filter { it > 0 }.distinct()
        requireMutation(app, owner, canonical, credential, rows.isNotEmpty())
        if (rows.isNotEmpty()) {
            val query = SmsActions.providerIds(rows)
            // Each matched provider row must canonicalize to the same number before anything is
            // deleted, so a selection cannot reach another chat's rows.
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI, arrayOf("_id", "address"), query.selection,
                query.arguments?.toTypedArray(), null,
            )?.use {
                while (it.moveToNext()) {
                    check(app.canonicalSmsNumber(it.getString(1).orEmpty()) == canonical) {
                        "SMS selection belongs to another conversation."
                    }
                }
            } ?: error("Device SMS history is unavailable.")
            // Re-authorized between the verification query and the delete, so a session change in
            // between stops the deletion.
            requireMutation(app, owner, canonical, credential, true)
            app.contentResolver.delete(Telephony.Sms.CONTENT_URI, query.selection, query.arguments?.toTypedArray())
        }
        requireMutation(app, owner, canonical, credential, false)
        app.carrierSms.store.deleteMany(messages.map { it.optString("id") }, owner)
    }

    /**
     * Deletes every provider row of the canonical number, then the mirror entries, then cancels
     * the notification whose id is the hash of "sms:" plus the number.
     */
    fun removeConversation(app: ReplicaApp, owner: Int, number: String) {
        val canonical = app.canonicalSmsNumber(number)
        require(canonical.isNotBlank())
        val credential = app.session.token
        requireMutation(app, owner, canonical, credential, true)
        // Mirror ids are taken before any deletion so the mirror delete still covers the whole
        // conversation.
        val mirrorIds = app.carrierSms.store.conversationIds(owner, canonical)
        val plan = SmsHistoryQuery.plan(canonical, emptyList())
        val cursor = try {
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI, arrayOf("_id", "address"),
                plan.selection, plan.arguments?.toTypedArray(), null,
            )
        } catch (error: SecurityException) {
            throw error
        } catch (error: RuntimeException) {
            // If the filtered query is rejected, all rows are read and matched by canonical
            // address in memory instead.
            app.contentResolver.query(
                Telephony.Sms.CONTENT_URI, arrayOf("_id", "address"), null, null, null,
            )
        } ?: error("Device SMS history is unavailable.")
        val addresses = mutableMapOf<String, String>()
        val rows = cursor.use {
            buildList {
                while (it.moveToNext()) {
                    val address = it.getString(1).orEmpty()
                    if (it.getLong(0) > 0 &&
                        addresses.getOrPut(address) { app.canonicalSmsNumber(address) } == canonical
                    ) add(it.getLong(0))
                }
            }
        }
        // Authorization is checked again before each chunk is deleted.
        rows.distinct().chunked(100).forEach { chunk ->
            requireMutation(app, owner, canonical, credential, true)
            val query = SmsActions.providerIds(chunk)
            app.contentResolver.delete(
                Telephony.Sms.CONTENT_URI, query.selection, query.arguments?.toTypedArray(),
            )
        }
        requireMutation(app, owner, canonical, credential, false)
        app.carrierSms.store.deleteMany(mirrorIds, owner)
        NotificationManagerCompat.from(app)
            .cancel(("sms:" + canonical).hashCode())
    }

    fun unreadNumbers(app: ReplicaApp, owner: Int): Set<String> = unreadCounts(app, owner).keys

    /**
     * Counts unread inbox rows per canonical number; rows whose address canonicalizes to blank are
     * ignored.
     */
    fun unreadCounts(app: ReplicaApp, owner: Int): Map<String, Int> {
        if (!smsHistoryAllowed(
                true, canRead(app), owner, app.session.userId,
                app.session.cacheBelongsToSession(owner), app.session.token != null,
                app.session.appLockEnabled && app.session.clientLocked,
            )
        ) return emptyMap()
        // Captured so that the result is returned only if the same token is still active after the
        // scan.
        val credential = app.session.token
        val canonicalAddresses = mutableMapOf<String, String>()
        // type=1 is MESSAGE_TYPE_INBOX, so sent and draft rows are never counted.
        val counts = app.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.ADDRESS),
            "read=? AND type=?",
            arrayOf("0", "1"), null,
        )?.use { cursor ->
            buildMap<String, Int> {
                while (cursor.moveToNext()) {
                    val address = cursor.getString(0).orEmpty()
                    val number = canonicalAddresses.getOrPut(address) {
                        app.canonicalSmsNumber(address)
                    }
                    if (number.isNotBlank()) put(number, (get(number) ?: 0) + 1)
                }
            }
        } ?: error("SMS unread state is unavailable.")
        // The session is checked again after the provider scan.
        return if (app.session.userId == owner && app.session.token == credential &&
            (!app.session.appLockEnabled || !app.session.clientLocked)
        ) {
            counts
        } else {
            emptyMap()
        }
    }

    // Marks incoming device SMS of this chat created up to `before` as read and seen.
    @Throws(JSONException::class)
    fun markRead(app: ReplicaApp, owner: Int, number: String, before: Long) {
        // Only the default SMS app with an unlocked, logged-in owner and an unlocked chat may
        // change read flags.
        if (!active(app) || owner <= 0 || app.session.userId != owner ||
            app.session.token == null ||
            (app.session.appLockEnabled && app.session.clientLocked) ||
            app.smsPrivacy.locked(number)
        ) return
        // Works on the history window only, so unread messages beyond the newest 200 of the chat
        // are not marked.
        val unread = history(app, owner, number).filter {
            it.optBoolean("incoming") && it.has("read") && !it.optBoolean("read") &&
                it.optLong("created") <= before
        }
        for (message in unread) {
            // Session and chat locks are checked again for each message, so a lock taken mid-loop
            // stops the remaining updates.
            if (app.session.userId != owner || app.session.token == null ||
                app.smsPrivacy.locked(number) ||
                (app.session.appLockEnabled && app.session.clientLocked)
            ) continue
            val uri = ContentUris.withAppendedId(
                Telephony.Sms.CONTENT_URI, message.getLong("provider_id"),
            )
            app.contentResolver.update(
                uri,
                ContentValues().apply {
                    put(Telephony.Sms.READ, 1)
                    put(Telephony.Sms.SEEN, 1)
                },
                null, null,
            )
        }
    }


    /**
     * Posts one notification opening MainActivity; on API 33+ it silently returns without
     * POST_NOTIFICATIONS.
     */
    fun warning(context: Context, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val channel = "replica-sms-service"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                channel,
                "Carrier SMS service",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        // The fixed request code and notification id make each new warning replace the previous
        // one, and FLAG_UPDATE_CURRENT refreshes the existing pending intent.
        val open = PendingIntent.getActivity(
            context, 7113, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Failures while posting the notification are ignored.
        runCatching {
            // VISIBILITY_PRIVATE hides the title and body on a secure lock screen.
            NotificationManagerCompat.from(context).notify(
                7113,
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build(),
            )
        }
    }

}
