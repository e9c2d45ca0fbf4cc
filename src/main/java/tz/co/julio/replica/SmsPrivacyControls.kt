/*
 * Builds the Compose UI for per-conversation SMS privacy. A header menu opens block, report,
 * archive and settings dialogs. A gate shows a conversation's content only while it is not locked,
 * and otherwise offers biometric or phrase unlock. A settings sheet sets or removes a lock phrase.
 * Each part reads model.app.smsPrivacy and recomputes its locked, archived or protected flag when
 * that object's changes flow yields a new revision. Lock recovery goes through the device
 * credential screen, and typed phrases are capped at 128 characters and must pass
 * SmsLockVerifier.valid before a submit button is enabled.
 */
package tz.co.julio.replica

import android.app.Activity
import android.app.KeyguardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@Composable
fun SmsHeaderActions(number: String, model: InboxModel, activity: MainActivity) {
    // These flags are keyed on number, so moving to another conversation closes any open menu or
    // dialog.
    var menu by remember(number) { mutableStateOf(false) }
    var appearance by remember(number) { mutableStateOf(false) }
    var blocking by remember(number) { mutableStateOf(false) }
    var reporting by remember(number) { mutableStateOf(false) }
    val privacyRevision by model.app.smsPrivacy.changes.collectAsStateWithLifecycle()
    val blocks by model.app.smsBlocks.changes.collectAsStateWithLifecycle()
    // The collected flow values serve only as remember keys, so blocked and archived are
    // recomputed when a store reports a change or the number differs.
    val blocked = remember(blocks, number) { model.app.smsBlocks.blocked(number) }; val archived = remember(privacyRevision,number){model.app.smsPrivacy.archived(number)}
    IconButton({menu=true}){ Icon(PhIcons.regular.dots, copyText("SMS chat options")) }
    if(menu)GlassActions(model,{menu=false}){
        GlassActionRow(if(blocked)"Unblock SMS contact"else"Block SMS contact", PhIcons.regular.block){menu=false;blocking=true}
        GlassActionRow("Report SMS sender", PhIcons.regular.flag){menu=false;reporting=true}
        GlassActionRow("Chat theme", PhIcons.regular.palette){menu=false;appearance=true}
        // This row opens the same SmsSettings sheet as the "Chat theme" row.
        GlassActionRow("SMS appearance & privacy", PhIcons.regular.lock){menu=false;appearance=true}
        // Archiving toggles at once, with no confirmation, and a thrown error becomes a notice.
        // The label updates only after privacyRevision changes.
        GlassActionRow(if(archived)"Unarchive" else "Archive", PhIcons.regular.folder){menu=false;runCatching{model.app.smsPrivacy.setArchived(number,!archived)}.onFailure{model.notice(it.userMessage())}}
    }
    if(blocking) SmsBlockConfirmation(number,model){blocking=false}
    if(reporting) ReportDialog(model,"sms_sender",number){reporting=false}
    if(appearance) SmsSettings(number,model,activity){appearance=false}
}

@Composable
fun SmsLockGate(number: String, model: InboxModel, activity: MainActivity, onData: (() -> Unit)? = null, content: @Composable () -> Unit) { val privacy=model.app.smsPrivacy
        // owner is captured at composition so the async unlock can detect that a different user
        // signed in meanwhile.
        val state by model.state.collectAsStateWithLifecycle(); val revision by privacy.changes.collectAsStateWithLifecycle(); val owner=model.app.session.userId
        // phrase resets when the number or owner changes. working and failure are not keyed, so
        // they carry over while this composable stays in place.
        val locked=remember(number,owner,revision){privacy.locked(number)}; var phrase by remember(number,owner){mutableStateOf("")}; var working by remember{mutableStateOf(false)}; var failure by remember{mutableStateOf<String?>(null)}; val scope=rememberCoroutineScope()
        if(!locked) content() else Column(Modifier.fillMaxSize().padding(28.dp),Arrangement.Center,Alignment.CenterHorizontally){
        Icon(PhIcons.default.lock,null,Modifier.size(40.dp),MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp)); Text(copyText("Unlock this chat"),style=MaterialTheme.typography.headlineSmall)
        val lockScope = model.app.biometricLocks.smsScope(number)
        // The button is disabled while an unlock is running or while the whole app is locked.
        BiometricUnlockButton(model, lockScope, "Unlock with biometrics", !working && !state.appLocked) {
            secret ->
            val credential = model.app.session.token
            working = true
            // When unlock returns false, check throws with this message, and userMessage turns it
            // into the shown error.
            scope.launch { runCatching { check(model.app.session.userId==owner && credential!=null); check(privacy.unlock(number,secret)) { "Could not unlock. Use your lock phrase." } }
                .onFailure { failure = it.userMessage() }
                working = false
            }
        }
        // take(128) truncates longer pasted input, and any edit clears the previous error so the
        // field stops showing red.
        OutlinedTextField(phrase,{phrase=it.take(128);failure=null},Modifier.fillMaxWidth().padding(vertical=16.dp),label={Text(copyText("Lock phrase"))},isError=failure!=null,singleLine=true,visualTransformation=PasswordVisualTransformation())
        failure?.let{Text(copyText(it),color=MaterialTheme.colorScheme.error)}
        // working is reset after runCatching in both outcomes. On success, the phrase is wiped
        // from state along with the error.
        Button({working=true;scope.launch{runCatching{check(privacy.unlock(number,phrase)){"Phrase not accepted. Try again later if you have made several attempts."}}.onSuccess{phrase="";failure=null}.onFailure{failure=it.userMessage()};working=false}},enabled=!working&&SmsLockVerifier.valid(phrase)){ if(working)CircularProgressIndicator(Modifier.size(18.dp),strokeWidth=2.dp)else Text(copyText("Unlock"))}
        // A successful recovery clears the typed phrase. "Continue" appears only when the caller
        // supplies onData.
        SmsLockRecovery(number,model,activity){phrase="";failure=null}; onData?.let{TextButton(it){Text("Continue")}}
    }
}
@Composable private fun SmsLockRecovery(number: String, model: InboxModel, activity: MainActivity, done: () -> Unit) {
    val owner=model.app.session.userId
    // The lock is reset only when the same signed-in, unlocked user confirmed the device credential.
    val launcher=rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()){ if(it.resultCode==Activity.RESULT_OK && model.app.session.userId==owner && model.app.session.token!=null && !model.state.value.appLocked){model.app.smsPrivacy.resetLock(number);done()}}
    val keyguard=activity.getSystemService(KeyguardManager::class.java)
    // Reset is offered only on a device with a PIN, password or pattern. If no intent is returned,
    // nothing is launched.
    if(keyguard.isDeviceSecure)TextButton({ keyguard.createConfirmDeviceCredentialIntent("Reset SMS lock","Confirm your device PIN, password or pattern.")?.let{ intent->activity.externalFlow{launcher.launch(intent)}}}){Text("Reset")}
}

@Composable
fun SmsSettings(number: String, model: InboxModel, activity: MainActivity, close: () -> Unit) {
    val privacy = model.app.smsPrivacy
    val revision by privacy.changes.collectAsStateWithLifecycle()
    val owner = model.app.session.userId
    // protected decides whether the sheet removes an existing lock or creates a new one.
    val protected = remember(number, owner, revision) {privacy.protected_(number)}
    var current by remember { mutableStateOf("") }; var replacement by remember{mutableStateOf("")}; var working by remember{mutableStateOf(false)}; var failure by remember{mutableStateOf<String?>(null)}; val scope=rememberCoroutineScope()
    StableBottomSheet(close){ Column(Modifier.navigationBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),verticalArrangement=Arrangement.spacedBy(14.dp),horizontalAlignment=Alignment.Start){ Text(copyText("SMS appearance & privacy"),style=MaterialTheme.typography.titleLarge)
        Text(copyText("Chat theme"), style = MaterialTheme.typography.titleMedium)
        // The wallpaper key uses canonicalSmsNumber of the number rather than the raw string.
        AllChatsAppearance(model,wallpaperKey("sms",canonicalSmsNumber(activity,number)),privacy.theme(number))
        if(protected){ val lockScope=model.app.biometricLocks.smsScope(number)
            // Biometric unlock is offered only for an already locked chat. Enabling it passes the
            // entered phrase to confirmSettingsSecret.
            BiometricPreference(model,lockScope,"Biometric SMS unlock","Unlock this SMS conversation on this phone. Android's shared SMS history is not hidden from other SMS apps.",{phrase->confirmSettingsSecret(privacy,number,phrase)})
        }
        HorizontalDivider()
        Text(copyText(if(protected)"Remove chat lock" else "Lock this chat"),style=MaterialTheme.typography.titleMedium)
        Text(copyText("Use a separate phrase of 8 or more characters. Locked SMS is hidden in Ciao. Android's shared SMS history may still be visible in other SMS apps."),style=MaterialTheme.typography.bodySmall)
        OutlinedTextField(current,{current=it.take(128);failure=null},Modifier.fillMaxWidth(),label={Text(copyText(if(protected)"Current lock phrase" else "New lock phrase"))},visualTransformation=PasswordVisualTransformation(),isError=failure!=null,singleLine=true)
        // The confirmation field exists only when creating a lock, because removal needs just the
        // current phrase.
        if(!protected)OutlinedTextField(replacement,{replacement=it.take(128)},Modifier.fillMaxWidth(),label={Text(copyText("Confirm lock phrase"))},visualTransformation=PasswordVisualTransformation(),singleLine=true)
        failure?.let{Text(copyText(it),color=MaterialTheme.colorScheme.error)}
        // For a new lock, both fields must match exactly. For example, "abcdefgh" and "abcdefgH"
        // keep the button disabled. Removal fails through check when the phrase is rejected.
        // setLock errors surface through its exception, and the sheet closes only on success.
        FilledTonalButton({working=true;scope.launch{runCatching{if(protected)check(privacy.removeLock(number,current)){"Phrase not accepted. Try again later if you have made several attempts."} else privacy.setLock(number,current)}.onSuccess{close()}.onFailure{failure=it.userMessage()};working=false}},enabled=!working&&SmsLockVerifier.valid(current)&&(protected||current==replacement)){Icon(if(protected)PhIcons.default.lockOpen else PhIcons.default.lock,null);Spacer(Modifier.width(8.dp));Text(copyText(if(protected)"Remove lock" else "Set lock"))}
        // After a credential-confirmed reset, the sheet closes, since its protected state no
        // longer applies.
        if(protected) SmsLockRecovery(number,model,activity){close()}
    }}
}
