/*
 * A two-step bottom sheet collects a first and last name, then a username, for the signed-in
 * account's profile. Local state holds the three field values and the current step, and is seeded
 * from the "profile" object in state.account once it arrives. Each button press runs local checks:
 * errors go to model.authFields, step 0 advances to step 1, and step 1 sends all three values to
 * the "profile/details" action. Server field errors in state.fieldErrors send the sheet back to
 * the step that holds the failing field. Dismissing or skipping sends a skip flag to the same
 * action.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun GoogleProfileSetup(state: InboxState, model: InboxModel) {
    // user is null until state.account carries a "profile" object, and while it is null the fields
    // keep their empty defaults.
    val user = state.account?.optJSONObject("profile")
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var step by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the settings call runs once on first composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { model.settings() }
    // Keyed on the profile object, so a new profile value overwrites whatever was typed. optString
    // can return the text "null" for a JSON null, so that exact string becomes an empty field.
    LaunchedEffect(user) {
        user?.let {
            firstName = it.optString("first_name").takeUnless { value -> value == "null" }.orEmpty()
            lastName = it.optString("last_name").takeUnless { value -> value == "null" }.orEmpty()
            username = it.optString("username").takeUnless { value -> value == "null" }.orEmpty()
        }
    }
    // Jump back to the step that holds a server-side field error.
    LaunchedEffect(state.fieldErrors) {
        // Name errors take priority: if both a name key and "username" are present, the sheet
        // shows step 0. With no matching key the step is left unchanged.
        step =
            when {
                state.fieldErrors.keys.any { it == "first_name" || it == "last_name" } -> 0
                state.fieldErrors.containsKey("username") -> 1
                else -> step
            }
    }

    StableBottomSheet(
        onDismissRequest = {
            if (!state.loading) {
                // Dismissal is ignored while a request is in flight. Otherwise closing the sheet
                // sends the same skip payload as the Skip button.
                model.action("profile/details", json("skip" to true))
            }
        },
    ) {
        Column(
            modifier = Modifier.navigationBarsPadding().imePadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                PhIcons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                copyText("Make it yours"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )

            // Only one step's inputs are composed at a time, but the hidden step's values survive
            // in the remembered state.
            if (step == 0) {
                AuthInput(
                    value = firstName,
                    change = {
                        firstName = it
                        model.clearField("first_name")
                    },
                    label = "First name",
                    error = state.fieldErrors["first_name"],
                )
                AuthInput(
                    value = lastName,
                    change = {
                        lastName = it
                        model.clearField("last_name")
                    },
                    label = "Last name",
                    error = state.fieldErrors["last_name"],
                )
            } else {
                AuthInput(
                    value = username,
                    change = {
                        username =
                            it.lowercase().filter { char ->
                                char in 'a'..'z' || char in '0'..'9' || char == '_'
                            }.take(30)
                        model.clearField("username")
                    },
                    label = "Username",
                    error = state.fieldErrors["username"],
                    example = "sample_user",
                )
                Text(
                    copyText("Letters, numbers and underscores. Choose your own unique username."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Button(
                onClick = {
                    val errors =
                        if (step == 0) {
                            buildMap {
                                if (firstName.isBlank()) put("first_name", "Enter your first name.")
                                if (lastName.isBlank()) put("last_name", "Enter your last name.")
                            }
                        } else {
                            // The minimum length is enforced only here: "ab" passes the input
                            // filter but fails this 3–30 check. matches requires the whole string
                            // to fit the pattern.
                            if (!Regex("[a-z0-9_]{3,30}").matches(username)) {
                                mapOf("username" to "Use 3–30 letters, numbers or underscores.")
                            } else {
                                emptyMap()
                            }
                        }
                    if (errors.isNotEmpty()) {
                        // Local errors go into the same field-error map as server errors, so the
                        // step-jump effect above also reacts to them. Each local error belongs to
                        // the current step, so the step stays where it is.
                        model.authFields(errors)
                    } else if (step == 0) {
                        // Old feedback is cleared before moving on to the username step.
                        model.clearAuthFeedback()
                        step = 1
                    } else {
                        // Names are trimmed before sending, and the username is sent as already
                        // filtered.
                        model.action(
                            "profile/details",
                            json("first_name" to firstName.trim(), "last_name" to lastName.trim(), "username" to username),
                            dismissAuthOnSuccess = true,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                // While state.loading is true the spinner replaces the label and the button is
                // disabled.
                if (state.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(copyText(if (step == 0) "Continue" else "Save profile"))
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (step > 0) {
                    // Going back keeps the entered username for when the user returns to step 1.
                    TextButton(onClick = { step = 0 }, enabled = !state.loading) { Text("Back") }
                } else {
                    // This placeholder keeps Skip at the right edge under SpaceBetween when there
                    // is no Back button.
                    Spacer(Modifier.width(1.dp))
                }
                TextButton(
                    onClick = {
                        model.clearAuthFeedback()
                        model.action("profile/details", json("skip" to true))
                    },
                    enabled = !state.loading,
                ) {
                    Text("Skip for now")
                }
            }
        }
    }
}
