/*
 * Supplies a single-line outlined text field for sign-in forms and a small image composable. The
 * caller owns the text in AuthInput: it passes value in and gets each edit back through change.
 * The composable itself only keeps whether a secret entry is revealed. A non-null error drives
 * both the supporting text and the field's error styling. When secret is true, the keyboard type
 * is forced to Password and input stays masked until the user toggles it.
 */
package tz.co.julio.replica

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// This part of the file holds the authentication input field and the Google mark.
// The field shows a label, an optional placeholder, an icon, a password visibility
// toggle and an error message.
@Composable
fun AuthInput(
    value: String,
    change: (String) -> Unit,
    label: String,
    error: String?,
    secret: Boolean = false,
    type: KeyboardType = KeyboardType.Text,
    example: String? = null
) {
    // This is the only local state, and remember keeps it across recompositions, so the reveal
    // choice survives typing but resets to hidden when the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(label)) },
        placeholder = {
            when {
                // An explicit example takes precedence, phone fields without one get a fixed
                // sample number, and any other case shows no placeholder because the when has no
                // else branch.
                example != null -> Text(example)
                type == KeyboardType.Phone -> Text("712 345 678")
            }
        },
        leadingIcon = {
            Icon(
                imageVector = when {
                    // Order matters here because secret is checked first, so a secret field whose
                    // type is Phone or Email still shows the lock icon.
                    secret -> PhIcons.Default.Lock
                    type == KeyboardType.Phone -> PhIcons.Default.Phone
                    type == KeyboardType.Email -> PhIcons.Default.AlternateEmail
                    else -> PhIcons.Default.Person
                },
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        },
        trailingIcon = {
            if (secret) {
                // Flipping visible switches the visualTransformation below between masked and
                // plain text, and it also swaps this button's icon and description.
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        if (visible) PhIcons.Default.VisibilityOff else PhIcons.Default.Visibility,
                        contentDescription = if (visible) "Hide password" else "Show password"
                    )
                }
            }
        },
        supportingText = {
            if (error != null) Text(copyText(error))
        },
        isError = error != null,
        visualTransformation = if (secret && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else type),
        singleLine = true
    )
}

/**
 * The 20dp size matches the leading icon size in AuthInput, and the null description makes
 * accessibility services skip the image.
 */
@Composable
fun GoogleMark() {
    Image(
        painter = painterResource(R.drawable.google_mark),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
