package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Item da lista de contatos do aparelho: cada linha mostra o contato, os dados encontrados no
 * servidor para o número normalizado (se houver) e reage ao toque conforme o modo (`smsOnly`).
 */
private class NativeContactsItem(
    private val items: List<PhoneContact>,
    private val smsOnly: Boolean,
    private val onSmsContact: (PhoneContact) -> Unit,
    private val dismiss: () -> Unit,
    private val matches: MutableState<Map<String, JSONObject>>,
    private val chosen: MutableState<PhoneContact?>,
    private val model: InboxModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val c = items[index]
        // Lookup is by the normalized number, so differently formatted copies of one number share
        // a match. It is null when the server has nothing for it, and the slots below receive that
        // null.
        val match = matches.value[c.normalized]
        // Keyed on the contact and callbacks so a row reused for another index gets a handler for
        // its own contact, not the previous one.
        val itemClick = remember<() -> Unit>(smsOnly, onSmsContact, c, dismiss) {
            {
                // no modo só-SMS o contato é entregue ao chamador; senão fica marcado como escolhido
                if (smsOnly) {
                    onSmsContact(c)
                    // The contact is handed over before the list is dismissed.
                    dismiss()
                } else {
                    chosen.value = c
                }
            }
        }
        ListItem(
        modifier = Modifier.clickable(onClick = itemClick),
            headlineContent = { ContactHeadline(c) },
            supportingContent = { ContactSupporting(match, c) },
            leadingContent = { Avatar(contactAvatarContent(contact = c, match = match, hideServerGhost = true, server = model.server), contact = c, model = model, diameter = 48.dp) },
            trailingContent = { ContactTrailing(match) },
        )
    }

}
