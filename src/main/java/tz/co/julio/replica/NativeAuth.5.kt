/*
 * Picks one of four authentication stages from a mode and a step, then shows that stage's copy and
 * bundled illustration in a tinted card. Two private helpers read and write a boolean
 * MutableState.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Returns whatever languageMenuLambda2 last stored in the same state.
 */
private fun languageMenuLambda1(expanded: MutableState<Boolean>): Boolean {
  return expanded.value
}

/**
 * Writing the value makes composables that read expanded.value recompose.
 */
private fun languageMenuLambda2(expanded: MutableState<Boolean>, it: Boolean) {
  expanded.value = it
}

/**
 * Shows a title, a detail line and a stage illustration for the current authentication step. The
 * illustration is an animated WebP on API 28+ with motion enabled, otherwise its still variant.
 */
@Composable
internal fun AuthStageHero(mode: String, registerStep: Int) {
  // Register steps are checked before login and forgot. Any other case falls to sign-in: for
  // example login with step 0, or register with step 3.
  val stage =
      when {
        mode == "register" && registerStep == 0 -> "email"
        mode == "register" && registerStep == 1 -> "phone"
        mode == "register" && registerStep == 2 -> "password"
        mode == "login" && registerStep == 1 -> "password"
        mode == "forgot" -> "password"
        else -> "sign-in"
      }
  // The else branch covers sign-in, the only stage not named.
  val title =
      when (stage) {
        "email" -> "Make it yours."
        "phone" -> "Your number, your call."
        "password" -> "Lock it down."
        else -> "Good to see you."
      }
  val detail =
      when (stage) {
        "email" -> "Start with your name and email."
        "phone" -> "Choose who can find you or see your number."
        "password" -> "Choose a strong password you will remember."
        else -> "Pick up where you left off."
      }
  val context = androidx.compose.ui.platform.LocalContext.current
  // ImageDecoder decoding needs API 28 (P), so older devices or disabled motion get the still
  // file.
  val animated = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && DeviceComfort.motionEnabled()
  // For example, the password stage with animation off loads password-still.webp.
  val file = stage + if (animated) "" else "-still"
  // Keyed on file, so the request is rebuilt only when the stage or the animation choice changes.
  val request =
      remember(file) {
        coil.request.ImageRequest.Builder(context)
            .data("file:///android_asset/auth-stages/$file.webp")
            .apply {
              if (animated) {
                // Only the animated path sets a decoder; the still path leaves decoding to Coil.
                decoderFactory(coil.decode.ImageDecoderDecoder.Factory())
              }
            }
            .build()
      }
  Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)) {
    Row(Modifier.padding(16.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      // weight(1f) gives the text all the width left beside the fixed 100dp image.
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(copyText(title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            copyText(detail),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
      }
      // A null contentDescription marks the image as decorative to accessibility services.
      coil.compose.AsyncImage(
          model = request,
          contentDescription = null,
          modifier = Modifier.size(100.dp),
          contentScale = androidx.compose.ui.layout.ContentScale.Fit)
    }
  }
}
