/*
 * Drives two bottom-sheet flows over an InboxModel's API calls and conversation state.
 * CollectionsSheet loads server collections, shows the ones of a single kind and lets the user act
 * on them: create a template (with description and avatar seed) or a collection of messages picked
 * from an open chat, turn a template into a new group with chosen contacts, or open a second sheet
 * listing a collection's saved messages and jump to one. Every network step goes through a local
 * runBusy wrapper, so the busy flag drives the progress bar, blocks overlapping requests and
 * disables Save. PremiumGroupPicker lists open, unlocked group conversations and opens GroupSpace
 * in a nested sheet for the one tapped.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionsSheet(model: InboxModel,kind:String,dismiss: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds every collection the server returns, whatever its kind; filtering by the sheet's kind
    // happens only when rows are drawn.
    var collections by remember { mutableStateOf(listOf<JSONObject>()) }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Avatar seed sent as image_seed when a template is saved; GroupAvatarPicker replaces it.
    var image by remember{mutableStateOf("circle")}
    var selectedChat by remember { mutableStateOf<String?>(null) }
    var messages by remember { mutableStateOf(listOf<JSONObject>()) }
    // Ids of the checked messages, sent as message_ids when a non-template collection is saved.
    var selected by remember { mutableStateOf(setOf<Int>()) }
    var busy by remember { mutableStateOf(false) }; var errorText by remember { mutableStateOf<String?>(null) }
    // Non-null opens the saved-messages sheet, even for an empty list, which then shows the
    // empty-state text.
    var viewing by remember {mutableStateOf<List<JSONObject>?>(null)}
    // Set by a template's Use button; it switches the form to group creation: the name is
    // relabelled, the contact picker replaces description and avatar, and Save posts to the
    // template endpoint.
    var pendingGroup by remember { mutableStateOf<JSONObject?>(null) }
    var groupContacts by remember { mutableStateOf(setOf<Int>()) }
    // Runs one block at a time: marks the sheet busy and turns failures into the shown error text.
    fun runBusy(block: suspend () -> Unit) {
        if (busy) return
        // A second call while busy is dropped, not queued, and busy is set only once the coroutine
        // starts. Cancellation is rethrown so it is not shown as an error, and finally always
        // clears busy.
        scope.launch { busy = true; try { block(); errorText = null } catch (e: CancellationException) { throw e } catch (e: Exception) { errorText = userMessage(e) } finally { busy = false } }
    }
    suspend fun loadCollections() {
        // A response without an items array clears the list rather than keeping the old one.
        collections=model.api.call("sparks/collections").optJSONArray("items")?.let{objects(it)}?:emptyList()
    }
    // The Unit key makes this load run once, when the sheet enters composition.
    LaunchedEffect(Unit) { runBusy { loadCollections() } }
    StableBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) { LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(.9f).imePadding().navigationBarsPadding(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(copyText(if (kind=="template") "Group templates" else if (kind=="highlights") "Meeting recaps" else "Bookmark collections"), style = MaterialTheme.typography.titleLarge) }
        if(busy)item{LinearProgressIndicator(Modifier.fillMaxWidth())}; errorText?.let{item{Text(it,color=MaterialTheme.colorScheme.error)}}
        // Tapping a row fetches that collection's items into viewing. Use pre-fills the name from
        // the template and clears any earlier contact choice.
        items(collections.filter{it.optString("kind")==kind},key={it.optInt("id")}){c->val id=c.optInt("id");Row(Modifier.fillMaxWidth().clickable{runBusy{viewing=model.api.call("sparks/collections/$id").optJSONArray("items")?.let{objects(it)}?:emptyList()}}.padding(vertical=8.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(copyText(c.optString("name")))};if(kind=="template")TextButton(onClick={pendingGroup=c;name=c.optString("name");groupContacts=emptySet()}){Text(copyText("Use"))}}}
        // Names are cut to 60 characters and descriptions to 500. Highlights get no form. Other
        // non-template kinds list active, unlocked chats; choosing one clears the selection and
        // loads up to 75 messages, deduplicated by id so the message keys stay unique. The chat:
        // and message: prefixes keep these keys apart from the plain Int collection keys in the
        // same list.
        if(kind!="highlights"){item{OutlinedTextField(name,{name=it.take(60)},Modifier.fillMaxWidth(),label={Text(copyText(if(pendingGroup!=null)"New group name" else "Name"))})};if(kind=="template"){if(pendingGroup==null){item{OutlinedTextField(description,{description=it.take(500)},Modifier.fillMaxWidth(),label={Text(copyText("Description"))})};item{GroupAvatarPicker(image,model){image=it}}} else item{GroupConnectionsPicker(model,groupContacts){groupContacts=it}}}else{items(state.conversations.filter{it.optString("status")=="active" && !it.optBoolean("locked")},key={"chat:" + it.optString("id")}){ c-> DropdownMenuItem({ Text(c.optString("name")) }, { val id=c.optString("id"); selectedChat=id; selected=emptySet(); runBusy{messages=model.api.call("sparks/chats/$id/messages?limit=75").optJSONArray("items")?.let{objects(it)}.orEmpty().distinctBy{it.optInt("id")}} }) }
            // The checkbox has no handler of its own; the row click toggles the id in or out of
            // selected.
            items(messages,key={"message:" + it.optInt("id")}){m->val on=m.optInt("id");Row(Modifier.fillMaxWidth().clickable{selected=if(on in selected)selected-on else selected+on}.padding(vertical=7.dp),verticalAlignment=Alignment.CenterVertically){Checkbox(on in selected,null);Text(m.optString("body"),Modifier.weight(1f).padding(start=8.dp),maxLines=2)}}}
        // Enabled only when not busy, the name is not blank, a collection kind has at least one
        // message checked and template mode has at least one contact. For example, kind collection
        // with name Trip and nothing checked leaves the button disabled.
        item{Button(onClick={runBusy{
            // A failed check throws inside runBusy, so its message goes to errorText through
            // userMessage. A group created from a template dismisses the whole sheet. A normal
            // save reloads the list and clears the form but keeps the sheet open.
            if(pendingGroup!=null){ check(groupContacts.isNotEmpty()){ "Choose at least one person for the private invite." }; model.api.call("sparks/collections/template","POST",JSONObject().put("template_id",pendingGroup!!.optInt("id")).put("name",name.trim()).put("memberships",JSONArray(groupContacts.toList()))); dismiss() }
            else{val payload=JSONObject().put("name",name.trim()).put("kind",kind); if(kind=="template")payload.put("description",description.trim()).put("image_seed",image) else payload.put("message_ids",JSONArray(selected.toList())); model.api.call("sparks/collections","POST",payload); loadCollections(); name="";description="";selected=emptySet()}
        }},Modifier.fillMaxWidth(),enabled=!busy&&name.isNotBlank()&&(kind!="collection" || selected.isNotEmpty())&&(pendingGroup==null||groupContacts.isNotEmpty())){Icon(PhIcons.Default.Add,null);Spacer(Modifier.width(8.dp));Text(copyText(if(pendingGroup!=null)"Create group & invite" else "Save"))}}}
    } }
    // Tapping a saved message passes its chat_id and message_id to model.destination and also
    // dismisses the outer sheet. A blank chat_id is labelled Private.
    viewing?.let{saved->StableBottomSheet({viewing=null}, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)){LazyColumn(Modifier.fillMaxHeight(.8f),contentPadding=PaddingValues(24.dp)){item{Text(copyText("Saved messages"),style=MaterialTheme.typography.titleLarge);if(saved.isEmpty())Text(copyText("No accessible messages remain in this collection."))};items(saved,key={it.optInt("id")}){d->Row(Modifier.fillMaxWidth().clickable{model.destination(d.optString("chat_id"), d.optInt("message_id")); dismiss()}.padding(vertical=10.dp)){Column(Modifier.weight(1f)){Text(d.optString("body"),maxLines=3);Text(d.optString("chat_id").ifBlank{copyText("Private")},style=MaterialTheme.typography.bodySmall)}}}}}}
}

/**
 * Offers the open group conversations as entry points to GroupSpace, one nested sheet at a time.
 */
@Composable
fun PremiumGroupPicker(model: InboxModel, dismiss: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    var picked by remember { mutableStateOf<String?>(null) }
    StableBottomSheet(dismiss) { LazyColumn(contentPadding = PaddingValues(24.dp)) { item { Text(copyText("Choose a management door"), style = MaterialTheme.typography.titleLarge); Text(copyText("Preview exactly which facts, files, audit rows, and self-erasing controls are attached to the group.")) }
        // Recomputed from the collected state on each recomposition, so groups that close or lock
        // drop out of the list.
        val groups = state.conversations.filter { it.optString("type") == "group" && it.optString("status") == "active" && !it.optBoolean("locked") }
        if (groups.isEmpty()) {
            item { ListItem({ Text(copyText("No open group")) }, supportingContent = { Text(copyText("Create or open a group conversation first")) }) }
        }
        // The semantics description names the group for screen readers, since the row carries only
        // its title.
        items(groups, key = { it.optString("id") }) { c ->
            ListItem({ Text(c.optString("name")) }, modifier = Modifier.clickable { picked = c.optString("id") }.semantics { contentDescription = "Open premium tools for ${c.optString("name")}" })
        }
    } }
    // Both GroupSpace callbacks clear picked, which closes only the nested sheet and returns to
    // the list.
    picked?.let { id -> StableBottomSheet({ picked = null }) { GroupSpace(model, state, id, { picked = null }) { picked = null } } }
}
