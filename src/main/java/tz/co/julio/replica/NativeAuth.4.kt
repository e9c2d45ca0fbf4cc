/*
 * Builds a Compose sign-in screen whose form values live in remembered local state, while field
 * errors, loading, the pending challenge and error text are read from InboxState. Each edit stores
 * the new value and clears that field's error through InboxModel. Submitting validates the fields
 * and then either moves to the next step or calls login, register or forgot on the model. While a
 * challenge is pending, submitting sends the stored identifier and password together with the
 * code. Submission is gated by AuthConsent, and a retry row appears when a custom host has no
 * consent result.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable fun NativeAuth(state: InboxState, model: InboxModel, activity: MainActivity) {
  // Holds "login", "register" or "forgot". AuthSteps.count and AuthSteps.fields take this value,
  // so changing it changes how many steps the form has and which fields each step checks.
  val mode = remember { mutableStateOf("login") }
  // Whether the identifier field also accepts an email address.
  val usernamesEnabled = (ApiConfig.features(state.network)["signin_usernames_enabled"] as? Boolean) ?: false
  // Calling country used to build the full phone number.
  val country = remember { mutableStateOf(CountryCodes.default(activity)) }
  val identifier = remember { mutableStateOf("") }
  val name = remember { mutableStateOf("") }
  val phone = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  val confirm = remember { mutableStateOf("") }
  val discoverable = remember { mutableStateOf(false) }
  val sharePhone = remember { mutableStateOf(true) }
  val code = remember { mutableStateOf("") }
  // Which form step is showing.
  val step = remember { mutableIntStateOf(0) }
  // This is recomputed on every recomposition from the feature flag, so the identifier error is
  // always read and cleared under the key that matches the current flag.
  val identifierKey = AuthSteps.identifierField(usernamesEnabled)

  // This one value disables the submit button and also makes onSubmitClicked return early, so the
  // model is never called while consent is not allowed.
  val consentAllowed = AuthConsent.allowed(state.consentChecking, state.consent, ApiConfig.isCustomHost(state.network))

  fun onCodeEdited(value: String) {
    code.value = value
    model.clearField("code")
  }

  fun onNameEdited(value: String) {
    name.value = value
    model.clearField("name")
  }

  fun onIdentifierEdited(value: String) {
    identifier.value = value
    model.clearField(identifierKey)
  }

  fun onPhoneEdited(value: String) {
    // Keep digits only, at most 14 of them.
    phone.value = value.filter { it.isDigit() }.take(14)
    model.clearField("phone")
  }

  // The confirmation error is cleared as well, because a mismatch between the two fields depends
  // on this value too.
  fun onPasswordEdited(value: String) {
    password.value = value
    model.clearField("password")
    model.clearField("password_confirmation")
  }

  fun onConfirmEdited(value: String) {
    confirm.value = value
    model.clearField("password_confirmation")
  }

  // The step is reset because the new mode may have a different number of steps. Clearing the
  // password means the old value is not carried into the next mode.
  fun onForgotClicked() {
    mode.value = "forgot"
    step.intValue = 0
    password.value = ""
    model.clearAuthFeedback()
  }

  fun onSubmitClicked() {
    if (!consentAllowed) return
    val full = CountryCodes.number(country.value, phone.value)
    // This is true only on the last step. For example, if AuthSteps.count returns 3, review is
    // true when the step is 2.
    val review = step.intValue == AuthSteps.count(mode.value) - 1
    // Only the current step's fields are checked, except on the last
    // step, where every field is.
    val errors = if (state.challenge != null) {
      if (code.value.isBlank()) {
        mapOf("code" to "Enter your verification code.")
      } else emptyMap()
    } else {
      // AuthValidation receives the full number built from the country and the digits. Its result
      // is then narrowed to the keys that AuthSteps lists for the current step.
      val checked = AuthValidation.check(mode.value, name.value, identifier.value, full, password.value, confirm.value)
      checked.filterKeys { key ->
        review || AuthSteps.fields(mode.value, step.intValue).contains(key)
      }
    }
    // The order of these branches matters. Any error stops submission. Without a challenge, any
    // step before the last one only advances the step. Only after that are the model's network
    // calls made.
    if (errors.isNotEmpty()) {
      model.authFields(errors)
    } else if (state.challenge == null && !review) {
      model.clearAuthFeedback()
      step.intValue += 1
    } else if (state.challenge != null) {
      model.login(identifier.value, password.value, code.value)
    } else if (mode.value == "register") {
      model.register(name.value, identifier.value, full, password.value, confirm.value, discoverable.value, sharePhone.value)
    } else if (mode.value == "forgot") {
      model.forgot(identifier.value)
    } else {
      // The identifier is trimmed before this plain login call.
      model.login(identifier.value.trim(), password.value)
    }
  }

  fun onBackClicked() {
    step.intValue -= 1
    model.clearAuthFeedback()
  }

  // The resend request reuses the identifier and password already typed, so both must still hold
  // their values.
  fun onResendClicked() {
    model.resendVerification(identifier.value, password.value)
  }

  // The mode flips between login and register, and forgot goes back to login. The step and both
  // password fields are reset, so a half-finished register form is not reused.
  fun onToggleMode() {
    mode.value = if (mode.value == "login") "register" else "login"
    step.intValue = 0
    password.value = ""
    confirm.value = ""
    model.clearAuthFeedback()
  }

  LazyColumn(modifier = Modifier.padding(24.dp).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, contentPadding = PaddingValues(vertical = 24.dp)) {
    item {
      OutlinedTextField(value = identifier.value, onValueChange = { onIdentifierEdited(it) },
        label = { Text(if (usernamesEnabled) Strings.get("email_or_phone") else Strings.get("phone_number")) },
        singleLine = true, isError = state.authFieldErrors.containsKey(identifierKey),
        supportingText = state.authFieldErrors[identifierKey]?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth())
    }
    item {
      OutlinedTextField(value = password.value, onValueChange = { onPasswordEdited(it) },
        label = { Text(Strings.get("password")) }, singleLine = true,
        visualTransformation = remember { PasswordVisualTransformation() },
        isError = state.authFieldErrors.containsKey("password"),
        supportingText = state.authFieldErrors["password"]?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth())
    }
    // The code field and the resend button appear only while the model reports a pending
    // challenge.
    if (state.challenge != null) {
      item {
        OutlinedTextField(value = code.value, onValueChange = { onCodeEdited(it) },
          label = { Text(Strings.get("verification_code")) },
          supportingText = { Text(Strings.get("enter_the_code_we_sent_you")) },
          singleLine = true,
          isError = state.authFieldErrors.containsKey("code"),
          modifier = Modifier.fillMaxWidth())
      }
      item {
        TextButton(onClick = { onResendClicked() }) { Text(Strings.get("resend_code")) }
      }
    }
    if (state.error != null) item { Text(state.error!!, color = MaterialTheme.colorScheme.error) }
    // This row shows only for a custom host when the consent check has finished without a result.
    // Retry asks the model to run the check again.
    if (state.consent == null && ApiConfig.isCustomHost(state.network) && !state.consentChecking) {
      item {
        Text(
          Strings.get("cannot_reach_your_equs_web_server"),
          color = MaterialTheme.colorScheme.error,
        )
      }
      item {
        TextButton(onClick = { model.retryConsent() }) {
          Text(Strings.get("retry"))
        }
      }
    }
    item {
      Button(onClick = { onSubmitClicked() },
        enabled = !state.loading && consentAllowed) {
        // The challenge is tested before loading, so a verification that is in progress shows
        // "verifying" and not "signing in".
        Text(
          when {
            state.challenge != null && state.loading -> Strings.get("verifying")
            state.challenge != null -> Strings.get("verify_code")
            state.loading -> Strings.get("signing_in")
            else -> Strings.get("sign_in")
          }
        )
      }
    }
    // The label shows the mode that onToggleMode will switch to.
    item { TextButton(onClick = { onToggleMode() }) { Text(if (mode.value == "login") Strings.get("need_an_account_register") else Strings.get("already_have_an_account")) } }
    item { TextButton(onClick = { onForgotClicked() }) { Text(Strings.get("forgot_password")) } }
  }
}

