// Stand-in for the phone's SMS provider (content://sms), which Robolectric lacks: the sms table's
// columns the app reads and writes, in a SQLite database in memory, holding the rows a test puts in
// and the ones the app writes. Tests register it under the authority "sms"; like the phone's, it
// tells observers of each change.
package tz.co.julio.replica.stubs.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class SmsProviderStandIn : ContentProvider() {
    private lateinit var rows: SQLiteDatabase

    override fun onCreate(): Boolean {
        rows = SQLiteDatabase.create(null)
        rows.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)")
        return true
    }

    // content://sms/<id> names one row.
    private fun where(uri: Uri, selection: String?, arguments: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.firstOrNull()?.toLongOrNull() ?: return selection to arguments?.map { it }?.toTypedArray()
        return (listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ")) to (listOf(id.toString()) + arguments.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, arguments) = where(uri, selection, selectionArgs)
        return rows.query("sms", projection?.map { it }?.toTypedArray(), clause, arguments, null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.insertOrThrow("sms", null, values)
        changed(uri)
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, arguments) = where(uri, selection, selectionArgs)
        return rows.update("sms", values, clause, arguments).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, arguments) = where(uri, selection, selectionArgs)
        return rows.delete("sms", clause, arguments).also { if (it > 0) changed(uri) }
    }

    override fun getType(uri: Uri): String = "vnd.android-dir/sms"

    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)
}
