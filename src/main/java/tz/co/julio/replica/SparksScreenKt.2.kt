/*
 * Builds the wallet sheet's Compose buttons and labels and the helpers that start their suspend
 * actions as coroutines. Each button works out its enabled flag from shared state values and the
 * current flag. It keeps a click lambda with remember, and a click hands the work to a launch
 * helper that calls scope.launch. The busy, data, error and selection states are passed straight
 * through, so each action gets the same MutableState objects that these composables read.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Buttons, labels and coroutine launches used by the wallet sheet.

private fun launchCredentialAction(scope:CoroutineScope,model:InboxModel,credential:String,current:Boolean,owner:Int,busy:MutableState<Boolean>,data:MutableState<JSONObject>,error:MutableState<String?>)=scope.launch{ credentialAction(model,credential,current,owner,busy,data,error) }

/**
 * Each call starts a new coroutine in scope that runs featureToggleAction, and returns its Job.
 */
private fun launchFeatureToggle(scope:CoroutineScope,model:InboxModel,feature:JSONObject,credential:String,busy:MutableState<Boolean>,selected:MutableState<JSONObject?>,current:Boolean,owner:Int,data:MutableState<JSONObject>,error:MutableState<String?>)=scope.launch{ featureToggleAction(model,feature,credential,busy,selected,current,owner,data,error) }

/**
 * With showAll false and five features the label reads "See all 5 extras"; once showAll is true it
 * reads "Show fewer extras" whatever the count.
 */
@Composable private fun RowScope.showAllLabel(features:List<JSONObject>,showAll:MutableState<Boolean>){ Text(if(showAll.value)"Show fewer extras" else "See all ${features.size} extras") }

@Composable private fun LazyItemScope.pendingButton(current:Boolean,scope:CoroutineScope,pending:JSONObject,model:InboxModel,uri:UriHandler,historyReady:MutableState<Boolean>,busy:MutableState<Boolean>,credential:String,owner:Int,order:MutableState<JSONObject?>,data:MutableState<JSONObject>,error:MutableState<String?>){
    // All three must hold: the button stays disabled until historyReady is true, while busy is
    // true, and whenever current is false.
    val enabled=historyReady.value&&!busy.value&&current
    // credential and owner are not remember keys, so the lambda keeps their values from the last
    // time scope, pending, model, current or uri changed.
    val click=remember(scope,pending,model,current,uri){{launchPending(scope,pending,model,credential,owner,uri,busy,order,current,data,error)}}
    OutlinedButton(onClick=click,enabled=enabled){ PendingOrderLabel() }
}

private fun launchPending(scope:CoroutineScope,pending:JSONObject,model:InboxModel,credential:String,owner:Int,uri:UriHandler,busy:MutableState<Boolean>,order:MutableState<JSONObject?>,current:Boolean,data:MutableState<JSONObject>,error:MutableState<String?>)=scope.launch{ pendingAction(pending,model,credential,owner,uri,busy,order,current,data,error) }

/**
 * Reads data.value during composition, so this text is computed again each time data is given a
 * new value.
 */
@Composable private fun LazyItemScope.featureText(feature:JSONObject,data:MutableState<JSONObject>){ Text(sparkFeatureState(feature,data.value), color=MaterialTheme.colorScheme.primary) }

@Composable private fun featureToggleButton(current:Boolean,scope:CoroutineScope,model:InboxModel,feature:JSONObject,busy:MutableState<Boolean>,credential:String,selected:MutableState<JSONObject?>,owner:Int,data:MutableState<JSONObject>,error:MutableState<String?>){
    // Unlike the pending button, this one does not wait for historyReady.
    val enabled=!busy.value&&current
    // A new feature or current flag rebuilds the click, but a change to credential or owner alone
    // does not.
    val click=remember(scope,model,feature,current){{launchFeatureToggle(scope,model,feature,credential,busy,selected,current,owner,data,error)}}
    TextButton(onClick=click,enabled=enabled){ FeatureToggleLabel() }
}

/**
 * Each call starts a new coroutine in scope that runs redeemAction, and returns its Job.
 */
private fun launchRedeem(scope:CoroutineScope,model:InboxModel,plan:SparkAccessPlan,credential:String,busy:MutableState<Boolean>,redemptionRequest:MutableState<Any?>,data:MutableState<JSONObject>,owner:Int,redeem:MutableState<Any?>,error:MutableState<String?>)=scope.launch{ redeemAction(model,plan,credential,busy,redemptionRequest,data,owner,redeem,error) }

@Composable private fun redeemButton(current:Boolean,scope:CoroutineScope,model:InboxModel,plan:SparkAccessPlan,busy:MutableState<Boolean>,inbox:State<InboxState>,credential:String,redemptionRequest:MutableState<Any?>,data:MutableState<JSONObject>,owner:Int,redeem:MutableState<Any?>,error:MutableState<String?>){
    // Adds an offline check to the busy and current checks; reading inbox.value here makes the
    // button recompose when the inbox state changes.
    val enabled=!busy.value&&current&&!inbox.value.offline
    // Only scope, model, plan, credential and owner rebuild this lambda; other arguments keep the
    // values seen at that rebuild.
    val click=remember(scope,model,plan,credential,owner){{launchRedeem(scope,model,plan,credential,busy,redemptionRequest,data,owner,redeem,error)}}
    TextButton(onClick=click,enabled=enabled){ RedeemLabel() }
}
