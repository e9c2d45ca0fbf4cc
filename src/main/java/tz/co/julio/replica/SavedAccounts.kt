/*
 * Keeps up to LIMIT accounts in one versioned JSON document, loaded through read and saved through
 * commit. Each public method is synchronized: it re-parses the document, changes it, and writes
 * the whole document back along with the account to make active (or null) and a push flag. A
 * return owner records which account to go back to while another is being added. beginAdd sets it;
 * select, cancelAdd, remove and invalidate may clear it.
 */
package tz.co.julio.replica

import org.json.JSONArray
import org.json.JSONObject

class SavedAccounts(
    private val read: () -> String?,
    private val commit: (String, SavedAccount?, Boolean) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 }
) {
    // A returnOwner of 0 means no pending return.
    private data class Document(
        val accounts: List<SavedAccount>,
        val returnOwner: Int = 0
    )

    // A null read gives an empty list; any parse or check failure becomes the single user-facing
    // IllegalStateException.
    private fun document(): Document = runCatching {
        val raw = read() ?: return Document(emptyList())
        val j = JSONObject(raw)
        check(j.getInt("version") == 1)
        val accounts = j.getJSONArray("accounts").objects().map { e ->
            SavedAccount(
                e.getJSONObject("user"),
                e.optString("credential").takeIf { it.isNotBlank() && it != "null" },
                e.getLong("expires")
            )
        }
        /**
         * Rejects more than LIMIT entries, non-positive owner ids and duplicate owners.
         */
        check(
            accounts.size <= LIMIT &&
                accounts.all { it.owner > 0 } &&
                accounts.map { it.owner }.distinct().size == accounts.size
        )
        Document(accounts, j.optInt("return_owner"))
    }.getOrElse {
        throw IllegalStateException(
            "Saved accounts could not be opened on this phone. Your current account is unchanged."
        )
    }

    private fun write(document: Document, active: SavedAccount?, push: Boolean = false) {
        commit(
            JSONObject()
                .put("version", 1)
                .put("return_owner", document.returnOwner)
                .put("accounts", JSONArray(document.accounts.map { it.encode() }))
                .toString(),
            active,
            push
        )
    }

    @Synchronized
    fun list(): List<SavedAccount> = document().accounts

    @Synchronized
    fun returnOwner(): Int = document().returnOwner

    @Synchronized
    fun remember(active: SavedAccount) {
        require(active.owner > 0 && active.usable(now()))
        val current = document()
        // Replacing a saved owner is allowed at the limit: with 5 saved, remembering owner 3 again
        // replaces it, while a new sixth owner throws.
        if (current.accounts.none { it.owner == active.owner } && current.accounts.size >= LIMIT) {
            throw IllegalStateException("You can save up to 5 accounts. Remove an account first.")
        }
        // A fresh Document resets returnOwner to 0 and moves the updated account to the end.
        write(Document((current.accounts.filterNot { it.owner == active.owner }) + active), active)
    }

    @Synchronized
    fun beginAdd(active: SavedAccount?) {
        val current = document()
        if (current.accounts.size >= LIMIT) {
            throw IllegalStateException("You can save up to 5 accounts. Remove an account first.")
        }
        require(active == null || current.accounts.any { it.owner == active.owner })
        // Writes no active account and records the current owner, or 0, to return to.
        write(current.copy(returnOwner = active?.owner ?: 0), null)
    }

    @Synchronized
    fun select(owner: Int, returnOwner: Int = 0) {
        val current = document()
        // Throws if the owner is not saved; the parse checks rule out duplicates.
        val selected = current.accounts.single { it.owner == owner }
        // A usable account becomes active and clears the return owner. An expired one gives no
        // active account, so select(4, 2) with 4 expired stores return_owner 2.
        write(current.copy(returnOwner = if (selected.usable(now())) 0 else returnOwner), selected.takeIf {
            it.usable(now())
        }, true)
    }

    @Synchronized
    fun cancelAdd(): Boolean {
        val current = document()
        // Returns false without writing when no return is pending.
        if (current.returnOwner <= 0) return false
        // Null when the return account is missing or expired; the return owner is still cleared.
        val restored = current.accounts.firstOrNull { it.owner == current.returnOwner && it.usable(now()) }
        write(current.copy(returnOwner = 0), restored, true)
        return true
    }

    @Synchronized
    fun remove(owner: Int, active: SavedAccount?) {
        val current = document()
        val kept = current.accounts.filterNot { it.owner == owner }
        write(
            Document(kept, if (current.returnOwner == owner) 0 else current.returnOwner),
            active?.takeIf { it.owner != owner }
        )
    }

    @Synchronized
    fun invalidate(owner: Int) {
        val current = document()
        // Keeps the entry but drops its credential and sets expires to 0, so it is no longer
        // usable; the new Document also clears returnOwner.
        write(Document(current.accounts.map {
            if (it.owner == owner) SavedAccount(it.user, null, 0) else it
        }), null)
    }

    companion object { const val LIMIT = 5 }
}
