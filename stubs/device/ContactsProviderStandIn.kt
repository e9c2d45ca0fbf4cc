// Stand-in for the phone's contacts provider (com.android.contacts), which Robolectric lacks: it holds
// the names and numbers a try puts in and answers the phone-number query, sorted by name. Like a phone
// that has not worked out numbers' international form, it leaves the normalized number empty. Tests
// register it with Robolectric.setupContentProvider under ContactsContract.AUTHORITY.
package tz.co.julio.replica.stubs.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import java.util.concurrent.CopyOnWriteArrayList

class ContactsProviderStandIn : ContentProvider() {
    companion object {
        // Name to number, as saved on the phone.
        val phones = CopyOnWriteArrayList<Pair<String, String>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER)
        return MatrixCursor(columns).apply {
            phones.sortedBy { it.first.lowercase() }.forEach { (name, number) ->
                addRow(columns.map { when (it) { Phone.DISPLAY_NAME -> name; Phone.NUMBER -> number; else -> null } })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
