/*
 * Shows a dialog for a private server-side draft of one conversation. It fetches the stored draft
 * when opened, saves the composer text as that draft, or passes the stored body back to the
 * composer through restore. If the composer is blank, saving waits for a confirmation, and the
 * same goes for restoring over non-blank composer text. The ModeCloud calls all share the
 * remembered busy, remote and error states.
 */
package tz.co.julio.replica

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject

/**
 * The owner and token are captured once with remember, so a session change while the dialog is
 * open does not reach the load and save calls.
 */
@Composable internal fun CloudDraftDialog(model:InboxModel,conversation:String,body:String,restore:(String)->Unit,dismiss:()->Unit){val owner=remember{model.app.session.userId};val token=remember{model.app.session.token};val remote=remember{mutableStateOf<JSONObject?>(null)};val busy=remember{mutableStateOf(false)};val error=remember{mutableStateOf<String?>(null)};val replace=remember{mutableStateOf(false)};val clear=remember{mutableStateOf(false)};val scope=rememberCoroutineScope()
// Keyed on Unit, this effect runs the fetch only once, when the dialog enters composition.
LaunchedEffect(Unit){ModeCloud.load(scope,busy,model,owner,token,conversation,remote,error)}
// The secondary action takes the first matching case. After an error it retries the load. With no
// remote draft it reports that none was found. With composer text it asks before replacing.
// Otherwise it restores the remote body directly.
ComposerToolFrame(title="Cloud draft",detail="Private to your account. Saving does not send a message.",icon=PhIcons.Default.CloudSync,busy=busy.value,dismiss=dismiss,
onPrimary={if(body.isBlank())clear.value=true else ModeCloud.save(scope,busy,model,owner,token,remote,error,conversation,body,dismiss)},
onSecondary={val value=remote.value; when{error.value!=null->ModeCloud.load(scope,busy,model,owner,token,conversation,remote,error); value==null->error.value="No cloud draft found."; body.isNotBlank()->replace.value=true; else->restore(value.optString("body"))}})
// The non-null assertion depends on replace being set only after remote was checked non-null in
// the secondary handler.
if(replace.value)AlertDialog(onDismissRequest={replace.value=false},icon={Icon(PhIcons.Default.ArrowSquareOut,null)},title={Text("Replace current composer text?")},text={Text("Restoring the cloud draft will replace what is currently in the composer.")},confirmButton={TextButton(onClick={replace.value=false;restore(remote.value!!.optString("body"))}){Text("Restore")}},dismissButton={TextButton(onClick={replace.value=false}){Text("Keep current")}})
// Confirming passes the blank body to the same save call used for non-blank text.
if(clear.value)AlertDialog(onDismissRequest={clear.value=false},icon={Icon(PhIcons.Default.Trash,null)},title={Text("Clear cloud draft?")},text={Text("This removes the private draft saved on the server, but does not change the composer.")},confirmButton={TextButton(onClick={clear.value=false;ModeCloud.save(scope,busy,model,owner,token,remote,error,conversation,body,dismiss)}){Text("Clear")}},dismissButton={TextButton(onClick={clear.value=false}){Text("Cancel")}})}
