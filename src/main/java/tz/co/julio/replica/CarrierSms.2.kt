/*
 * Sends carrier SMS and reads conversations by merging the app's own store with the device SMS
 * provider. Numbers that smsBlocks reports blocked or smsPrivacy reports locked are filtered out.
 * Merged reads and unread counts come back empty unless the session still belongs to the requested
 * owner, still has a token and the app lock is not engaged. Sending first records a pending local
 * row, then, when DefaultSms is active, writes the message to the provider. It then hands the
 * parts to SmsManager with sent and delivered PendingIntents aimed at CarrierSmsStatusReceiver.
 */
package tz.co.julio.replica

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class CarrierSms(private val app: ReplicaApp) {
    val store = CarrierSmsStore(app, app.session)
    /**
     * Keys have the form "owner-<userId>", so each signed-in user keeps a separate SIM choice.
     */
    private val simPrefs = app.getSharedPreferences("replica-sms-sim", Context.MODE_PRIVATE)

    fun preferredSim(options: List<SmsSim>, current: Int?): SmsSim? {
        val owner = app.session.userId
        // The default -1 marks a missing entry; takeIf turns it, and any id validSubscription
        // rejects, into null.
        val saved = simPrefs.getInt("owner-$owner", -1).takeIf(SmsPolicy::validSubscription)
        val selected = preferredSmsSim(options.map { it.id }, current, saved, SubscriptionManager.getDefaultSmsSubscriptionId())
        // Yields null when nothing was selected or the selected id is not among the offered
        // options.
        return options.firstOrNull { selected != null && it.id == selected }
    }

    fun rememberSim(sim: SmsSim) {
        // Throws IllegalStateException for a signed-out session, so no choice is saved without a
        // user.
        check(app.session.userId > 0 && app.session.token != null)
        simPrefs.edit().putInt("owner-${app.session.userId}", sim.id).apply()
    }

    fun hasSendPermission() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    fun hasReceivePermission() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED

    fun available() = app.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun history(owner: Int, number: String): List<JSONObject> {
        // A blocked or locked number returns an empty list without querying either store.
        if (app.smsBlocks.blocked(number) || app.smsPrivacy.locked(number)) return emptyList()
        return merge(owner, store.list(owner, number), DefaultSms.history(app, owner, number)).takeLast(200)
    }

    /**
     * Sorting newest first before distinctBy keeps each number's latest message as its row, and at
     * most 100 conversations are returned.
     */
    fun inbox(owner: Int) =
        merge(owner, store.inbox(owner), DefaultSms.history(app, owner))
            .filter { !app.smsBlocks.blocked(it.optString("number")) && !app.smsPrivacy.locked(it.optString("number")) }
            .sortedByDescending { it.optLong("created") }
            .distinctBy { it.optString("number") }
            .take(100)

    fun inboxPage(
        owner: Int,
        before: SmsPosition? = null,
        known: Set<String> = emptySet()
    ): SmsDevicePage {
        val device = DefaultSms.page(app, owner, before = before, exclude = known)
        // Local store rows are merged only into the first page (before == null), so later pages
        // carry device messages only.
        val local = if (before == null) store.inbox(owner) else emptyList()
        val messages = merge(owner, local, device.messages)
            .filter { !app.smsBlocks.blocked(it.optString("number")) && !app.smsPrivacy.locked(it.optString("number")) }
            .sortedByDescending { it.optLong("created") }
            .distinctBy { it.optString("number") }
        // device.next is passed back as before by the caller to fetch the following page.
        return SmsDevicePage(messages, device.next)
    }

    fun threadPage(
        owner: Int,
        number: String,
        before: SmsPosition? = null
    ): SmsDevicePage {
        if (app.smsBlocks.blocked(number) || app.smsPrivacy.locked(number)) return SmsDevicePage(emptyList(), null)
        val device = DefaultSms.page(app, owner, number, before)
        // As in inboxPage, the local store contributes only to the first page.
        return SmsDevicePage(merge(owner, if (before == null) store.list(owner, number) else emptyList(), device.messages), device.next)
    }

    fun markRead(owner: Int, number: String, before: Long) {
        // Nothing is marked when the session is not this owner, is signed out or is app-locked, or
        // when the number is blocked or locked.
        if (owner <= 0 || app.session.userId != owner || app.session.token == null ||
            (app.session.appLockEnabled && app.session.clientLocked) ||
            app.smsBlocks.blocked(number) || app.smsPrivacy.locked(number)
        ) return
        DefaultSms.markRead(app, owner, number, before)
        store.markRead(owner, number, before)
        // The id is the hash of "sms:" plus the canonical number; only an active notification with
        // exactly that id is considered.
        val id = "sms:${canonicalSmsNumber(app, number)}".hashCode()
        val notification = app.getSystemService(NotificationManager::class.java)
            .activeNotifications
            .firstOrNull { it.id == id } ?: return
        // mayClear compares the notification's post time with the read cutoff, so the notification
        // is cancelled only when the policy allows it.
        if (SmsNotificationPolicy.mayClear(notification.notification.`when`, before)) {
            NotificationManagerCompat.from(app).cancel(id)
        }
    }

    fun unreadNumbers(owner: Int) = unreadCounts(owner).keys

    fun unreadCounts(owner: Int): Map<String, Int> {
        // The token is captured before the provider queries. If the user, token or lock state
        // changes meanwhile, takeIf yields null and orEmpty returns an empty map.
        val token = app.session.token
        return SmsActions.mergeUnread(
            DefaultSms.unreadCounts(app, owner),
            store.unreadCounts(owner, DefaultSms.canRead(app))
        ).takeIf {
            app.session.userId == owner && app.session.token == token &&
                (!app.session.appLockEnabled || !app.session.clientLocked)
        }.orEmpty()
            .filterKeys { !app.smsBlocks.blocked(it) && !app.smsPrivacy.locked(it) }
    }

    private fun merge(owner: Int, local: List<JSONObject>, device: List<JSONObject>): List<JSONObject> {
        // The token is captured up front so that a session change during the merge discards the
        // result.
        val token = app.session.token
        val merged = SmsHistoryMerge.merge(local, device)
        // Local rows whose provider_id is absent (default -1) have not yet been linked to a device
        // provider row.
        val localIds = local.filter { it.optLong("provider_id", -1) < 0 }.map { it.optString("id") }.toSet()
        // Copy provider ids back onto local messages that were not yet linked to the device store.
        merged.filter { localIds.contains(it.optString("id")) && it.optLong("provider_id", -1) > 0 }
            .forEach {
                // The session is rechecked for every row, so a sign-out midway stops further
                // writes.
                if (app.session.userId == owner && app.session.token == token && token != null &&
                    (!app.session.appLockEnabled || !app.session.clientLocked) &&
                    !app.smsPrivacy.locked(it.optString("number"))
                ) {
                    // The stored copy is checked again inside update, so a provider_id set
                    // concurrently is not overwritten.
                    store.update(it.optString("id"), owner) { stored ->
                        if (stored.optLong("provider_id", -1) < 0) stored.put("provider_id", it.getLong("provider_id"))
                    }
                }
            }
        return if (app.session.userId == owner && app.session.token == token && token != null &&
            (!app.session.appLockEnabled || !app.session.clientLocked)
        ) merged else emptyList()
    }

    suspend fun sims(): List<SmsSim> = withContext(Dispatchers.IO) {
        if (!available()) {
            emptyList()
        } else if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Labels use a 1-based slot, for example simSlotIndex 0 with name Voda gives "SIM 1 ·
            // Voda".
            app.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty()
                .filter { SmsPolicy.validSubscription(it.subscriptionId) }.map { SmsSim(it.subscriptionId, "SIM ${it.simSlotIndex + 1} · ${it.displayName}") }
        } else {
            // Without READ_PHONE_STATE, only the system default SMS subscription can be offered.
            val id = SubscriptionManager.getDefaultSmsSubscriptionId()
            if (SmsPolicy.validSubscription(id)) listOf(SmsSim(id, "Default SMS SIM")) else emptyList()
        }
    }

    /**
     * From API 31 the manager comes from the system service; older versions use the static
     * per-subscription factory.
     */
    private fun manager(sim: Int) =
        if (Build.VERSION.SDK_INT >= 31) app.getSystemService(SmsManager::class.java).createForSubscriptionId(sim)
        else SmsManager.getSmsManagerForSubscriptionId(sim)

    fun parts(body: String): Int {
        require(SmsPolicy.validText(body)) { "Use 1–1600 characters for SMS." }
        // The first element of calculateLength's result is the number of SMS segments the text
        // needs.
        return SmsMessage.calculateLength(body, false)[0]
    }

    suspend fun send(conversation: String, number: String, body: String, sim: SmsSim, requestId: String): String =
        withContext(Dispatchers.IO) {
            check(available() && hasSendPermission()) { "Allow SMS permission before sending." }
            // The number is normalized by SmsPolicy, then made canonical; the canonical form is
            // what gets stored, checked and sent.
            val address = SmsPolicy.number(number)?.let { canonicalSmsNumber(app, it) }
                ?: error("Open a contact with a valid phone number.")
            check(!app.smsBlocks.blocked(address)) { "Unblock this SMS contact before sending." }
            check(!app.smsPrivacy.locked(address)) { "Unlock this SMS chat before sending." }
            require(SmsPolicy.validText(body)) { "Use 1–1600 characters for SMS." }
            val simChoices = sims()
            // The chosen SIM must still be active, because it may have been removed since it was
            // picked.
            check(simChoices.any { it.id == sim.id }) { "This SIM is no longer available. Choose a SIM again." }
            val owner = app.session.userId
            check(owner > 0 && app.session.token != null && (!app.session.appLockEnabled || !app.session.clientLocked)) { "Unlock Ciao before sending." }
            val manager = manager(sim.id)
            val parts = manager.divideMessage(body)
            // An empty division or more than 10 parts is rejected before anything is stored.
            require(parts.size in 1..10) { "Keep SMS to 10 parts or fewer. Carrier charges apply per part." }
            // fromString throws IllegalArgumentException for a malformed requestId, so nothing is
            // inserted in that case.
            val id = UUID.fromString(requestId).toString()
            // This fresh nonce is stored with the row and carried in every callback intent.
            val callbackKey = UUID.randomUUID().toString()
            val local = JSONObject().apply {
                put("id", id); put("nonce", callbackKey); put("number", address); put("body", body)
                put("sim", sim.label); put("created", System.currentTimeMillis())
                // Each part starts at status 0; the failure paths below set every part to 2. For
                // example, 3 parts give [0,0,0], or [2,2,2] on failure.
                put("sent", JSONArray(List(parts.size) { 0 }))
                put("delivered", JSONArray(List(parts.size) { 0 }))
            }
            store.insert(owner, conversation, address, local)
            if (DefaultSms.active(app)) {
                // A null provider id means the write failed: the row is marked failed and the
                // method throws before any carrier send.
                val provider = DefaultSms.write(app, address, body, System.currentTimeMillis(), false) ?: run {
                    store.update(id, owner) {
                        it.put("sent", JSONArray(List(parts.size) { 2 }))
                        it.put("failure", "Device SMS storage is unavailable. Nothing was sent.")
                    }
                    throw IllegalStateException("Device SMS storage is unavailable. Nothing was sent.")
                }
                store.update(id, owner) { it.put("provider_id", provider) }
            }
            val sentIntents = ArrayList<PendingIntent>()
            val deliveredIntents = ArrayList<PendingIntent>()
            // Each part gets its own sent and delivered PendingIntent, so status arrives per part.
            parts.indices.forEach {
                sentIntents += callback(id, callbackKey, owner, it, false)
                deliveredIntents += callback(id, callbackKey, owner, it, true)
            }
            try {
                // Session, privacy and block state are checked again because they may have changed
                // during the earlier storage and provider work.
                check(app.session.userId == owner && app.session.token != null &&
                    (!app.session.appLockEnabled || !app.session.clientLocked)) { "Unlock Ciao before sending." }
                check(!app.smsPrivacy.locked(address)) { "Unlock this SMS chat before sending." }
                // accept returns false when the send block is not run, which makes check throw.
                check(app.smsBlocks.accept(address) {
                    manager.sendMultipartTextMessage(address, null, parts, sentIntents, deliveredIntents)
                }) { "Unblock this SMS contact before sending." }
                app.feedback.sent()
            } catch (error: Exception) {
                // The failure is recorded locally and mirrored to the provider through
                // DefaultSms.update.
                store.update(id, owner) {
                    it.put("failure", "Sending could not be confirmed. Check your SIM before sending again.")
                    it.put("sent", JSONArray(List(parts.size) { 2 }))
                    DefaultSms.update(app, it)
                }
                // The PendingIntents are cancelled so they can no longer be sent for this failed
                // message.
                sentIntents.forEach(PendingIntent::cancel)
                deliveredIntents.forEach(PendingIntent::cancel)
                throw IllegalStateException("SMS sending could not be confirmed. Check your SIM before sending again.", error)
            }
            // The request's UUID string is returned as the id of the stored message.
            id
        }

    private fun callback(id: String, nonce: String, owner: Int, part: Int, delivery: Boolean): PendingIntent {
        // The data URI differs by id, kind and part. Since the request code is always 0 and
        // FLAG_UPDATE_CURRENT is set, equal intents would otherwise share one PendingIntent and
        // overwrite its extras.
        val intent = Intent(app, CarrierSmsStatusReceiver::class.java)
            .setAction(if (delivery) ACTION_DELIVERED else ACTION_SENT)
            .setData(Uri.parse("replica-sms://callback/$id/${if (delivery) "delivered" else "sent"}/$part"))
            .putExtra("id", id).putExtra("nonce", nonce).putExtra("owner", owner).putExtra("part", part)
        // Delivery reports stay mutable so the carrier can attach the status PDU.
        val mutability = if (delivery) {
            // Before API 31, a PendingIntent without FLAG_IMMUTABLE is already mutable, so no flag
            // is needed.
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        } else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
    }

    companion object {
        const val ACTION_SENT = "tz.co.julio.replica.SMS_SENT"
        const val ACTION_DELIVERED = "tz.co.julio.replica.SMS_DELIVERED"
    }
}
