/*
 * Shows a bottom sheet of room tools: a status header, a row of tab chips and the selected tab's
 * contents, plus confirmation dialogs for removing a person, ending the room and resolving a
 * question. The tab contents open these dialogs by setting the nullable or boolean holders
 * declared here. Each dialog shows while its holder is set and closes when the holder is reset.
 * Only People is offered when the room data marks the experience as simple.
 */
package tz.co.julio.replica

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Tab, input and dialog state are remembered here, so all of it is lost when the sheet leaves
 * composition.
 */
@Composable
internal fun RoomToolsSheet(state:RoomToolsState, tools:RoomTools, activity:MainActivity, close:()->Unit){
    // Starts on People, which is also the only tab in simple mode.
    val tab = remember { mutableStateOf("People") }
    // The input field is cleared whenever the selected tab changes.
    val input = remember(tab.value) { mutableStateOf("") }
    // Holds the question being resolved; while it is set, the Resolve dialog is shown.
    val resolution = remember { mutableStateOf<JSONObject?>(null) }
    // Holds the person awaiting removal; while it is set, the Remove dialog is shown.
    val remove = remember { mutableStateOf<JSONObject?>(null) }
    val end = remember { mutableStateOf(false) }
    // A cancelled pick returns a null uri, which is ignored.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if(uri!=null) tools.upload(uri) }
    val transfer = tools.uploadProgress.collectAsState()
    val data = state.data
    // Null data never equals "simple", so the full tab list shows until the data says otherwise.
    val simple = data?.optString("experience") == "simple"
    val tabs = if(simple) listOf("People") else listOf("People","Chat","Decisions","Actions","Questions","Timers","Notes","Files","Artifact")
    val adaptive = androidx.compose.ui.Modifier.fillMaxHeight(0.93f)
    StableBottomSheet(onDismissRequest=close, modifier=adaptive){
        Column(androidx.compose.ui.Modifier.fillMaxWidth().padding(start=20.dp,top=0.dp,end=20.dp,bottom=28.dp).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(12.dp)) {
            // Null data leaves the count empty, giving " active · …"; a blank connection falls
            // back to the processing mode, e.g. "3 active · local".
            Text((data?.optInt("active_people")?.toString() ?: "")+" active · "+(state.connection.ifBlank{data?.optString("processing_mode") ?: ""}), style=MaterialTheme.typography.labelLarge)
            Text(state.communicationNotice, style=MaterialTheme.typography.bodySmall)
            // Shown only while an error is set; dismissing it calls clearError.
            if(tools.error.isNotBlank()) ErrorBox(tools.error, tools::clearError)
            androidx.compose.foundation.lazy.LazyRow(
                horizontalArrangement=Arrangement.spacedBy(8.dp),
                modifier=androidx.compose.ui.Modifier.fillMaxWidth()
            ) { items(tabs){ label -> Surface(onClick={tab.value=label}, shape=RoundedCornerShape(50), color=if(tab.value==label) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant){ Box(Modifier.padding(horizontal=14.dp,vertical=9.dp)){Text(label)} } } }
            if(simple) Text("Advanced tools are hidden in Simple presentation. Start AI Meeting, Decision Session, or Q&A for guided workflows.", color=MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The chosen tab's contents under the chips.
        roomToolsSheetContent(state, tabs, data, tools, transfer, tab, input, activity, upload, remove, end, resolution)
    }
    // Remove hands the person and holder to removeParticipant; Cancel or dismissing only clears
    // the holder.
    remove.value?.let { person ->
        AlertDialog(onDismissRequest={remove.value=null}, confirmButton={TextButton(onClick={removeParticipant(tools, person, remove)}) { Text("Remove") }}, dismissButton={TextButton(onClick={remove.value=null}){Text("Cancel")}}, icon={Icon(Icons.Default.Warning, contentDescription=null)}, title={Text("Remove ${person.optString("display_name")}? ")})
    }
    if(end.value){
        // End calls tools.change("end") and closes the dialog at once.
        AlertDialog(onDismissRequest={end.value=false}, confirmButton={TextButton(onClick={tools.change("end");end.value=false}) { Text("End") }}, dismissButton={TextButton(onClick={end.value=false}) { Text("Cancel") }}, icon={Icon(Icons.Default.Warning, contentDescription=null)}, title={ Text("End room?") })
    }
    resolution.value?.let{item ->
        val answer = remember { mutableStateOf("") }
        // Save passes the typed answer and the holder to resolveQuestion; a blank answer is not
        // blocked here.
        AlertDialog(onDismissRequest={resolution.value=null}, confirmButton={TextButton(onClick={resolveQuestion(tools, item, answer, resolution)}){Text("Save")}}, dismissButton={TextButton(onClick={resolution.value=null}){Text("Cancel")}}, title={Text("Resolve")}, text={OutlinedTextField(value=answer.value, onValueChange={answer.value=it}, label={Text("Answer")})})
    }
}
