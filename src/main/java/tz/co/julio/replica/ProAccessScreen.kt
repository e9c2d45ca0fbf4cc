/*
 * Renders a centered card that offers Ciao Pro plans and a log-out button, and reacts to the
 * billing state held by the model. The screen recomposes on each new billing state, and a non-null
 * billing message triggers a refresh of the model's extras.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ProAccessScreen(model: InboxModel) {
    val store by model.app.billing.state.collectAsState()
    // The effect restarts only when the message value changes, so repeating the same message does
    // not refresh again, and returning to null skips the refresh.
    LaunchedEffect(store.message) { if (store.message != null) model.refreshExtras() }
    Box(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card {
            // The vertical scroll keeps the plans and log-out button reachable when the card is
            // taller than the screen.
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Icon(PhIcons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color(0xFFB98C35))
                Text("Ciao Pro", style = MaterialTheme.typography.headlineMedium)
                Text(copyText("Sign in with the Ciao account linked to your subscription."))
                PlayPlans(model)
                // Logging out goes through the model, not the billing state.
                TextButton(onClick = { model.logout() }) { Text(copyText("Log out")) }
            }
        }
    }
}
