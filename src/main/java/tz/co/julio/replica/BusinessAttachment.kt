/*
 * Shows a business message's media attachment as a card with a preview and an action label, and
 * opens a bottom sheet to view an image or play audio or video. Both composables fetch the remote
 * file through RetainedFiles.playable into a local staged copy, and hand it back to
 * RetainedFiles.release once they are done with it. Saving goes through the system create-document
 * picker, which copies the staged file's bytes to the chosen destination on the IO dispatcher.
 * Playback uses one remembered ExoPlayer that pauses when the lifecycle stops and is released when
 * the composable leaves.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tz.co.julio.replica.media.ReplicaVideoPlayer

/**
 * The hash is passed on only when sha256 is exactly 64 lowercase hex characters; otherwise it is
 * null. The save launcher uses the attachment's MIME type, or application/octet-stream when that
 * is blank. If the picker is dismissed, the destination is null and nothing happens. If a
 * destination is chosen, the file is staged, copied, and released in finally, even when the copy
 * fails. CancellationException is rethrown so that coroutine cancellation is never shown as an
 * error. Tapping a PDF card saves it directly; any other type opens the sheet. The preview uses
 * thumbnail_url unless it is blank or the literal "null", so a video with no thumbnail previews
 * its own url.
 */
@Composable fun BusinessAttachment(model:InboxModel,media:JSONObject){val context=LocalContext.current;val scope=rememberCoroutineScope();val url=media.optString("url");val mime=media.optString("mime");val hash=media.optString("sha256").takeIf{Regex("[a-f0-9]{64}").matches(it)};var open by remember{mutableStateOf(false)};var error by remember{mutableStateOf<String?>(null)};val save=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime.ifBlank{"application/octet-stream"})){destination->destination?.let{uri->scope.launch{var staged:Uri?=null;try{staged=RetainedFiles.playable(model.app,url,hash,mime,"private-media");withContext(Dispatchers.IO){checkNotNull(context.contentResolver.openOutputStream(uri)){"Destination unavailable."}.use{output->FileInputStream(File(staged!!.path!!)).use{input->input.copyTo(output)}}}}catch(failure:CancellationException){throw failure}catch(failure:Exception){error=failure.userMessage()}finally{RetainedFiles.release(model.app,staged)}}}};OutlinedCard(onClick={if(mime=="application/pdf") save.launch("Replica-document.pdf") else open=true},modifier=Modifier.fillMaxWidth()){if(mime.startsWith("image/")||mime.startsWith("video/")){val preview=media.optString("thumbnail_url").takeUnless{it.isBlank()||it=="null"}?:url;BusinessImage(model,preview,Modifier.fillMaxWidth().height(190.dp))};Row(Modifier.padding(10.dp)){Icon(if(mime.startsWith("video/"))PhIcons.regular.videocam else if(mime.startsWith("audio/"))PhIcons.regular.mic else if(mime=="application/pdf")PhIcons.regular.attachFile else PhIcons.regular.image,null);Spacer(Modifier.width(8.dp));Text(if(mime=="application/pdf")"Save PDF" else if(mime.startsWith("audio/"))"Play audio" else if(mime.startsWith("video/"))"Play video" else "View photo")}};error?.let{Text(it,color=MaterialTheme.colorScheme.error)}
// Images are shown at 430dp; everything else goes to BusinessPlayback. PDFs never reach this
// sheet. The suggested file name ends in jpg for images, mp4 for video and "audio" for anything
// else.
if(open) StableBottomSheet({open=false}){if(mime.startsWith("image/")) BusinessImage(model,url,Modifier.fillMaxWidth().height(430.dp)) else BusinessPlayback(model,url,hash,mime){save.launch("Replica-media.${if(mime.startsWith("video/"))"mp4" else "audio"}")};Row(Modifier.padding(18.dp)){TextButton({save.launch("Replica-media.${if(mime.startsWith("image/"))"jpg" else if(mime.startsWith("video/"))"mp4" else "audio"}")}){Text("Save")};Spacer(Modifier.weight(1f));TextButton({open=false}){Text("Done")}}}}
/**
 * The uri state is keyed on url, so a new url starts again from null until staging finishes.
 * Staging failures become the error text. When uri turns non-null, the media item is set, prepared
 * and played automatically. rememberUpdatedState lets onDispose release the latest staged uri
 * rather than the one captured when the effect started. On disposal the observer is removed, the
 * player is released and the staged file is returned, in that order.
 */
@Composable fun BusinessPlayback(model:InboxModel,url:String,hash:String?,mime:String,onSave:(()->Unit)?=null){val context=LocalContext.current;val owner=LocalLifecycleOwner.current.lifecycle;var uri:Uri? by remember(url){mutableStateOf(null)};var error by remember{mutableStateOf<String?>(null)};LaunchedEffect(url){try{uri=RetainedFiles.playable(model.app,url,hash,mime,"private-media")}catch(failure:CancellationException){throw failure}catch(failure:Exception){error=failure.userMessage()}};val player=remember{ExoPlayer.Builder(context).build()};LaunchedEffect(uri){uri?.let{MediaItem.fromUri(it).let{item->player.setMediaItem(item);player.prepare();player.playWhenReady=true}}};val retained=rememberUpdatedState(uri);DisposableEffect(player,owner){val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP)player.pause()};owner.addObserver(observer);onDispose{owner.removeObserver(observer);player.release();RetainedFiles.release(model.app,retained.value)}}
// Video gets the 310dp custom player with its save action; audio gets a 90dp stock PlayerView. The
// progress bar stays visible while neither a uri nor an error has arrived.
if(mime.startsWith("video/")) ReplicaVideoPlayer(player,Modifier.fillMaxWidth().height(310.dp),onSave=onSave) else AndroidView(factory={PlayerView(it).apply{setPlayer(player)}},modifier=Modifier.fillMaxWidth().height(90.dp));if(uri==null&&error==null)LinearProgressIndicator(Modifier.fillMaxWidth());error?.let{Text(it,Modifier.padding(18.dp),color=MaterialTheme.colorScheme.error)}}
