/*
 * Shows a view-once message: a confirmation dialog asks before opening, then a POST to the
 * message's open endpoint returns the content and a lease, and the lease is used to fetch the
 * first photo. Content appears in a full-screen secure dialog that closes at a deadline, on a
 * session or foreground change, or on user dismissal. Every close path goes through closeOpenOnce,
 * which tells the model the message was closed and clears the loaded photo bytes and JSON. The
 * shared closing flag makes the deadline timer, the watcher and the buttons safe to race.
 */
package tz.co.julio.replica

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Nothing is rendered if there is no active conversation or no token. The 60-second deadline
 * starts at the tap, not when content arrives, so network time counts against it: if the open call
 * and photo fetch take 5 s, the timer waits 55 s, and a deadline already past gives a delay of
 * zero, which closes at once. confirm turns false before the photo fetch, so the viewer shows a
 * spinner during it. Cancellation is rethrown so that leaving the screen is not reported as an
 * error. If the open call succeeded but the photo failed, the error dialog closes through
 * closeOpenOnce so the model still learns of the close; otherwise it only dismisses. Every 250 ms
 * the watcher compares the captured token and user with the live session and also closes if the
 * client is locked or the app leaves the foreground. Coil's disk and memory caches are disabled so
 * the photo bytes are not kept after closing.
 */
@Composable fun OpenOnceViewer(message:JSONObject,model:InboxModel,dismiss:()->Unit){val active=(model.state.collectAsState().value as InboxState).active ?: return;val mid=message.optInt("id");val scope=rememberCoroutineScope();val session=remember{mutableStateOf<JSONObject?>(null)};val photo=remember{mutableStateOf<ByteArray?>(null)};val errorText=remember{mutableStateOf<String?>(null)};val confirm=remember{mutableStateOf(true)};val loading=remember{mutableStateOf(false)};val token=model.app.session.token?:return;val user=model.app.session.userId;val viewDeadline=remember{mutableLongStateOf(0L)};val closing=remember{mutableStateOf(false)};if(confirm.value)AlertDialog(dismiss,confirmButton={TextButton(enabled=!loading.value,onClick={loading.value=true;viewDeadline.longValue=SystemClock.elapsedRealtime()+60_000;scope.launch{try{val result=model.api.call("conversations/$active/messages/$mid/open","POST",token=token)as JSONObject;session.value=result;confirm.value=false;result.optJSONArray("photos")?.optJSONObject(0)?.let{photo.value=model.api.openPhoto(it.getString("path"),result.getString("lease"),token)}}catch(e:Exception){if(e is CancellationException)throw e;errorText.value=userMessage(e)}finally{loading.value=false}}}){Text("Open once")}},dismissButton={TextButton(dismiss){Text("Cancel")}},title={Text("Open once message")},text={Text("This message can only be viewed once.")});val error=errorText.value;if(error!=null)AlertDialog(onDismissRequest={if(session.value!=null)closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session)else dismiss()},confirmButton={TextButton(onClick={if(session.value!=null)closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session)else dismiss()}){Text("OK")}},title={Text("Unable to open")},text={Text(error)});if(session.value!=null&&!confirm.value){LaunchedEffect(Unit){delay((viewDeadline.longValue-SystemClock.elapsedRealtime()).coerceAtLeast(0));closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session)};LaunchedEffect(token,user){while(isActive){delay(250);if(model.app.session.token!=token||model.app.session.userId!=user||model.app.session.clientLocked||!model.app.foreground){closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session);return@LaunchedEffect}}};Dialog(onDismissRequest={closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session)},properties=openOnceDialogProperties()){Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().padding(20.dp)){if(photo.value!=null)AsyncImage(ImageRequest.Builder(model.app as Context).data(photo.value).diskCachePolicy(CachePolicy.DISABLED).memoryCachePolicy(CachePolicy.DISABLED).build(),"Open once photo",modifier=Modifier.fillMaxSize(),contentScale=ContentScale.Fit)else if(loading.value)CircularProgressIndicator(modifier=Modifier.align(Alignment.Center));if(session.value?.optString("body")?.isNotBlank()==true)Text(session.value!!.getString("body"),color=Color.White,modifier=Modifier.align(Alignment.BottomCenter).padding(bottom=40.dp));IconButton(onClick={closeOpenOnce(model,active,mid,token,dismiss,closing,photo,session)},modifier=Modifier.align(Alignment.TopEnd)){Text("✕",color=Color.White)}}}}}
/**
 * SecureOn sets the window's secure flag, which blocks screenshots and screen recording of the
 * viewer. Turning off platform width and decor fitting lets the black backdrop fill the whole
 * screen, behind the system bars.
 */
fun openOnceDialogProperties()=DialogProperties(usePlatformDefaultWidth=false,decorFitsSystemWindows=false,securePolicy=SecureFlagPolicy.SecureOn)
// Runs at most once per viewer: reports the close to the model, drops the loaded content and dismisses.
private fun closeOpenOnce(model:InboxModel,conversation:String,message:Int,token:String,dismiss:()->Unit,closing:MutableState<Boolean>,photo:MutableState<ByteArray?>,session:MutableState<JSONObject?>){if(closing.value)return;closing.value=true;model.closeOnce(conversation,message,token);photo.value=null;session.value=null;dismiss()}
