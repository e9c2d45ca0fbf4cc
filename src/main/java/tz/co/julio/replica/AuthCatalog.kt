/*
 * Holds the list of calling countries for phone sign-up and the sheet that picks one, plus a
 * helper that prefers the server's national form of a number, ignoring blanks and the literal text
 * null. SavedAccountsAuth shows a button only when the phone has saved accounts, and opens
 * AccountsSheet from it.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The calling countries offered when registering a phone number; Tanzania first. */
object AuthCatalog {
    /**
     * List order is the picker order, and each iso serves as a LazyColumn key, so it must stay
     * unique.
     */
    val countries = listOf(
        CallingCountry("TZ", "Tanzania", "255"), CallingCountry("KE", "Kenya", "254"), CallingCountry("UG", "Uganda", "256"),
        CallingCountry("RW", "Rwanda", "250"), CallingCountry("BI", "Burundi", "257"), CallingCountry("CD", "DR Congo", "243"),
        CallingCountry("MZ", "Mozambique", "258"), CallingCountry("ZM", "Zambia", "260"), CallingCountry("MW", "Malawi", "265"),
        CallingCountry("ET", "Ethiopia", "251"), CallingCountry("NG", "Nigeria", "234"), CallingCountry("ZA", "South Africa", "27"),
        CallingCountry("AE", "United Arab Emirates", "971"), CallingCountry("IN", "India", "91"), CallingCountry("CN", "China", "86"),
        CallingCountry("FR", "France", "33"), CallingCountry("GB", "United Kingdom", "44"), CallingCountry("US", "United States", "1"),
    )
    /**
     * The first entry is the default, so reordering the list changes the default country.
     */
    val DefaultCountry = countries.first()
}

/** The number as the server read it (its "national" form), else as typed. */
fun displayPhoneNumber(status: JSONObject?, country: CallingCountry, phone: String): String =
    status?.optString("national")?.takeIf { it.isNotBlank() && it != "null" } ?: phone

/**
 * Tapping a row only calls pick; closing the sheet is up to the caller. The entry equal to country
 * is tinted with the primary color.
 */
@Composable
fun CountryPickerSheet(country: CallingCountry, pick: (CallingCountry) -> Unit, dismiss: () -> Unit) {
    StableBottomSheet(dismiss) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            // Keying by iso keeps rows stable if the list changes.
            items(AuthCatalog.countries, key = { it.iso }) { item ->
                Row(Modifier.fillMaxWidth().clickable { pick(item) }.padding(horizontal = 24.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(item.flag)
                    // Names are shown in the current UI language.
                    Text(item.displayName(UiLanguages.current), Modifier.weight(1f), color = if (item == country) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                    Text("+${item.code}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** While signed out, the accounts saved on this phone open in the accounts sheet. */
@Composable
fun SavedAccountsAuth(model: InboxModel, activity: MainActivity) {
    // Whether the accounts sheet is showing; the sheet's dismiss resets it.
    var open by remember { mutableStateOf(false) }
    // Read once when first composed and not again while this stays on screen; a failing read hides
    // the button.
    val saved = remember { runCatching { model.app.session.accounts.list().isNotEmpty() }.getOrDefault(false) }
    if (!saved) return
    // Disabled while the model is switching or adding accounts.
    OutlinedButton({ open = true }, Modifier.fillMaxWidth(), enabled = !model.accountsBusy, content = lambdaChooseSavedAccountButtonContent)
    // The same AccountsSheet as when signed in; with no user in the state it shows only saved rows
    // and no Add button.
    if (open) AccountsSheet(model, activity) { open = false }
}
