/*
 * A Compose sign-in card that takes the user through three flows, chosen by a mode string: login
 * (identifier, then password), a three-step registration (name and email, then phone and privacy
 * toggles, then password and confirmation), and a password-reset request. When the model's state
 * carries a challenge, every flow gives way to a single code field. Form text, mode and step live
 * in remembered local variables. Loading, errors, the challenge and Google availability are read
 * from the InboxState passed in. Each action goes to InboxModel, and each edit clears the model's
 * field error stored under the key that field displays. The auth config is requested once on
 * entry, and the Google button's enabled state and label depend on it.
 */
package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun NativeAuth(
    model: InboxModel,
    activity: MainActivity,
    state: InboxState,
    refreshing: Boolean,
) {
    // Holds "login", "register" or "forgot", as compared below; step counts within a mode (login
    // 0–1, register 0–2), and forgot is only entered with step set to 0.
    var mode by remember { mutableStateOf("login") }
    var step by remember { mutableIntStateOf(0) }
    var legalAccepted by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var identifier by remember { mutableStateOf("") }
    var countriesOpen by remember { mutableStateOf(false) }
    // Changed only through the picker sheet at the end, which also empties the phone text.
    var country by remember { mutableStateOf(AuthCatalog.DefaultCountry) }
    var phone by remember { mutableStateOf("") }
    // Both toggles default to on and stay local until the final register call sends them.
    var discoverable by remember { mutableStateOf(true) }
    var sharePhone by remember { mutableStateOf(true) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Read only while state.challenge is non-null; it is kept when the challenge clears.
    var code by remember { mutableStateOf("") }
    // Consent gates the main button twice, in its enabled flag and again inside its click handler.
    // The checkbox is hidden in "forgot" mode, which needs no consent.
    val consentAllowed = authConsentAllowed(mode, legalAccepted)

    // The Unit key makes this run once when the card enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.refreshAuthConfig() }

    // safeDrawingPadding and imePadding come before verticalScroll, so the scroll viewport shrinks
    // above system bars and the keyboard and lower fields can still be scrolled into view; the
    // last padding applies inside the scrolling content.
    Box(Modifier.safeDrawingPadding().fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
        // widthIn caps the card at 440dp and fillMaxWidth then stretches it up to that cap, so on
        // a narrow screen it spans the width and on a wide one it stays centered at 440dp.
        Card(shape = RoundedCornerShape(26.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 12.dp), modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.replica_logo), "Ciao", Modifier.size(38.dp))
                    Text("Ciao", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // weight(1f) gives this box all remaining row width, so the language button
                    // can align to the row's right end.
                    Box(Modifier.weight(1f)) { LanguageMenu(activity) }
                }
                SavedAccountsAuth(model = model, activity = activity)
                AuthStageHero(mode, step)
                // The challenge check comes first, so during verification the title no longer
                // reflects mode.
                val title = when {
                    state.challenge != null -> "Verify it’s you"
                    mode == "register" -> "Create your account"
                    mode == "forgot" -> "Reset password"
                    else -> "Welcome to Ciao"
                }
                Text(copyText(title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // One bar segment per step of the mode, filled up to and including the current
                // step: with a count of 3 and step 1, segments 0 and 1 use primary and segment 2
                // uses surfaceVariant.
                if (state.challenge == null && mode != "forgot") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        repeat(AuthSteps.count(mode)) { index ->
                            Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(4.dp)).background(if (index <= step) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant))
                        }
                    }
                }
                // Clears both code and recovery_code because either key may carry the error; when
                // both are set, the code error is the one shown.
                if (state.challenge != null) {
                    AuthInput(
                        code,
                        {
                            code = it
                            model.clearError("code")
                            model.clearError("recovery_code")
                        },
                        "Code or recovery code",
                        state.fieldErrors["code"] ?: state.fieldErrors["recovery_code"],
                    )
                } else {
                    // The name field exists only at register step 0, but its text is kept and sent
                    // at the final step.
                    if (mode == "register" && step == 0) AuthInput(
                        name,
                        {
                            name = it
                            model.clearError("name")
                        },
                        "Your name",
                        state.fieldErrors["name"],
                    )
                    // Picks the error key by mode: login reads and clears "identifier", while
                    // register and forgot use "email", matching the key set by the step-0 register
                    // check below.
                    val identifierField = if (mode == "login") "identifier" else "email"
                    // The same identifier text serves every mode, so text typed at login stays in
                    // place after switching to register or forgot.
                    if (step == 0) AuthInput(
                        identifier,
                        {
                            identifier = it
                            model.clearError(identifierField)
                        },
                        if (mode == "login") "Email or Ciao ID" else "Email",
                        state.fieldErrors[identifierField],
                        keyboard = KeyboardType.Email,
                    )
                    if (mode == "register" && step == 1) {
                        OutlinedButton(
                            onClick = {
                                countriesOpen = true
                            },
                            Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                "${country.flag} ${country.name}  +${country.code}",
                            )
                        }
                        AuthInput(
                            phone,
                            {
                                // Edits that would make the text longer than 32 characters are
                                // dropped, leaving the previous value.
                                if (it.length <= 32) {
                                    phone = it
                                    model.clearError("phone")
                                }
                            },
                            "Phone number",
                            state.fieldErrors["phone"],
                            keyboard = KeyboardType.Phone,
                        )
                        ToggleRow(
                            "Let people find me by phone",
                            discoverable,
                        ) {
                            discoverable = it
                        }
                        ToggleRow(
                            "Share number with my direct chats",
                            sharePhone,
                        ) {
                            sharePhone = it
                        }
                        Text(
                            copyText("You can change these in Availability & privacy."),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Shown at login step 1 and register step 2; at other steps the password text
                    // stays in memory but has no field.
                    if ((mode == "login" && step == 1) || (mode == "register" && step == 2)) {
                        AuthInput(
                            password,
                            {
                                password = it
                                model.clearError("password")
                            },
                            "Password",
                            state.fieldErrors["password"],
                            true,
                        )
                    }
                    if (mode == "register" && step == 2) AuthInput(
                        confirm,
                        {
                            confirm = it
                            model.clearError("password_confirmation")
                        },
                        "Confirm password",
                        state.fieldErrors["password_confirmation"],
                        true,
                    )
                }
                // Switches to forgot at step 0 and empties the password, while identifier is kept
                // so the reset targets what was already typed.
                if (state.challenge == null && mode == "login" && step == 1) TextButton(onClick = {
                    model.createReset()
                    mode = "forgot"
                    step = 0
                    password = ""
                }, Modifier.align(Alignment.End), enabled = !state.loading, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    Text("Forgot password?")
                }
                if (mode != "forgot") AuthConsentSection(
                    accepted = legalAccepted,
                    enabled = !state.loading,
                    change = {
                        legalAccepted = it
                    },
                )
                // Checks run in a fixed order: consent, then a pending challenge (verify), then
                // mode and step; the last branch, reached only in forgot mode, sends the reset for
                // the identifier.
                Button({
                    // Returns before any model call or step change, so nothing advances without
                    // consent.
                    if (!consentAllowed) {
                        model.setError("We need this to run Ciao and keep it safe.", "legal")
                        return@Button
                    }
                    if (state.challenge != null) model.verify(code)
                    else if (mode == "login") {
                        // Login step 0 moves to the password field locally with no model call; the
                        // identifier is first sent with the password.
                        if (step == 0) {
                            step = 1
                            model.clearError()
                        } else model.login(identifier, password)
                    } else if (mode == "register") {
                        // Any step other than 0 or 1 falls to the else branch and registers, with
                        // the country code prefixed by "+": a code of 1 is sent as "+1", beside
                        // the raw phone text.
                        when (step) {
                            0 -> {
                                // The step advances only inside the callback when ok is true; a
                                // failure with a non-null message sets it under "email", and a
                                // null message leaves the step unchanged with no new error.
                                model.checkRegisterIdentity(
                                    name,
                                    identifier,
                                ) { ok, fail ->
                                    if (ok) {
                                        model.clearError("email")
                                        step = 1
                                    } else fail?.let {
                                        model.setError(it, "email")
                                    }
                                }
                            }
                            1 -> {
                                // The first lambda replaces the phone text with
                                // displayPhoneNumber's result for the returned status, the
                                // selected country and the current text; advancing to step 2 still
                                // waits for ok in the second callback.
                                model.checkRegisterContact(
                                    identifier,
                                    country.code,
                                    phone,
                                    { status ->
                                        phone = displayPhoneNumber(status, country, phone)
                                    },
                                ) { ok, fail ->
                                    if (ok) {
                                        model.clearError("phone")
                                        step = 2
                                    } else fail?.let {
                                        model.setError(it, "phone")
                                    }
                                }
                            }
                            else -> model.register(
                                name,
                                identifier,
                                "+${country.code}",
                                phone,
                                password,
                                confirm,
                                discoverable,
                                sharePhone,
                            )
                        }
                    } else model.sendReset(identifier)
                }, Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = !state.loading && consentAllowed) {
                    // While loading, a spinner replaces the label; otherwise the label is "Create
                    // account" only at register step 2, "Send reset link" in forgot, and
                    // "Continue" elsewhere.
                    if (state.loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text(
                        copyText(
                            if (mode == "register" && step == 2) "Create account"
                            else if (mode == "forgot") "Send reset link" else "Continue"
                        )
                    )
                }
                // Hidden at step 0 and during a challenge; it also clears all errors so messages
                // from the later step don't carry back.
                if (state.challenge == null && step > 0) {
                    TextButton(onClick = {
                        model.clearError()
                        step -= 1
                    }, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !state.loading) { Text("Back") }
                }
                // Google sign-in is offered only on the first login step, with no challenge
                // pending.
                if (state.challenge == null && mode == "login" && step == 0) {
                    OutlinedButton(
                        onClick = {
                            if (consentAllowed) {
                                // Until the config has loaded, a click retries the fetch instead
                                // of signing in; once it has loaded, the button is enabled only if
                                // state.googleEnabled is true.
                                if (!model.googleConfigLoaded) model.refreshAuthConfig()
                                else model.google(activity)
                            }
                        },
                        Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        enabled = consentAllowed && !state.loading && !model.googleConfigLoading && (state.googleEnabled || !model.googleConfigLoaded),
                    ) {
                        // The spinner shows while the config request is in flight, and the enabled
                        // rule above keeps the button disabled during that time.
                        if (model.googleConfigLoading) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            GoogleMark()
                        }
                        Spacer(Modifier.width(12.dp))
                        // "Retry" appears only when the config is neither loaded nor loading,
                        // which covers the state after a failed fetch.
                        Text(
                            copyText(
                                if (!model.googleConfigLoaded && !model.googleConfigLoading) "Retry Google sign-in"
                                else "Continue with Google",
                            ),
                        )
                    }
                    // Where this phone has no Google account to offer, the browser signs in instead.
                    if (model.googleConfigLoaded && state.googleEnabled) TextButton(
                        onClick = { if (consentAllowed) model.google(activity, browserOnly = true) },
                        Modifier.align(Alignment.CenterHorizontally), enabled = consentAllowed && !state.loading,
                    ) { Text(copyText("Use browser instead")) }
                    // Replaces the Google path with a note once the config has loaded and Google
                    // is disabled.
                    if (model.googleConfigLoaded && !state.googleEnabled) {
                        Text(
                            copyText("Google sign-in is unavailable. Use your Ciao account."),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Shows the state's general error in a banner, separate from the per-field errors
                // drawn under the inputs.
                state.error?.let { error ->
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.errorContainer) { Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Icon(PhIcons.Default.Info, null, Modifier.size(18.dp)); Text(error, style = MaterialTheme.typography.bodySmall) } }
                }
                // Both fields must be non-blank, because the request sends the identifier and
                // password typed on the two login steps.
                if (mode == "login" && state.verificationRequired && state.challenge == null) TextButton(
                    onClick = {
                        model.requestLoginVerification(
                            identifier,
                            password,
                        )
                    },
                    Modifier.align(Alignment.CenterHorizontally), enabled = !state.loading && identifier.isNotBlank() && password.isNotBlank()
                ) { Text("Send email code") }
                // Flips login to register and register or forgot to login, resets step and clears
                // both password fields; name, identifier, phone and the toggles are kept.
                if (state.challenge == null) {
                    TextButton(onClick = {
                        model.clearError()
                        mode = if (mode == "login") "register" else "login"
                        step = 0
                        password = ""
                        confirm = ""
                    }, Modifier.align(Alignment.CenterHorizontally), enabled = !state.loading) {
                        Text(
                            copyText(
                                if (mode == "login") "Create an account" else "Back to sign in"
                            )
                        )
                    }
                }
            }
        }
    }
    // Drawn outside the card; picking a country closes the sheet, empties the phone text and
    // clears its error so no number typed for the previous country stays, while dismissing closes
    // it with nothing changed.
    if (countriesOpen) CountryPickerSheet(country, {
        country = it
        countriesOpen = false
        phone = ""
        model.clearError("phone")
    }) { countriesOpen = false }
}

/**
 * Shared single-line text field for the card: the error string both marks the field as an error
 * and appears as supporting text, and a null label leaves the label slot empty.
 */
@Composable
private fun AuthInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String?,
    error: String?,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Password masking applies only when the value is non-empty, so an empty password field shows
    // no mask.
    OutlinedTextField(value, onValueChange, label = label?.let {
        {
            Text(copyText(it))
        }
    }, isError = error != null, supportingText = {
        error?.let {
            Text(it)
        }
    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), singleLine = true, visualTransformation = if (password && value.isNotEmpty()) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(keyboardType = keyboard), trailingIcon = trailing)
}

// Button at the end of a full-width row that opens a menu of the UI languages.
@Composable private fun LanguageMenu(activity: MainActivity) {
  // Open state of the dropdown, held per LanguageMenu instance and reset to closed when it leaves
  // composition.
  val expanded = remember { mutableStateOf(false) }
  Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
    TextButton(onClick = { expanded.value = true }) { Text("Language") }
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
      // Each option pairs a key with display text; choosing passes the key to UiLanguages.choose
      // and then closes the menu.
      for ((key, value) in UiLanguages.options) {
        DropdownMenuItem(text = { Text(value) }, onClick = {
          UiLanguages.choose(activity, key)
          expanded.value = false
        })
      }
    }
  }
}
