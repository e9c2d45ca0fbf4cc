/*
 * Fetches business JSON with a per-user offline fallback and hosts the consumer business screen.
 * businessCached saves each successful response under a key built from the path and the session
 * user. After a server or network failure it returns that saved copy, with true as the second
 * value. ConsumerBusinessScreen reads model.businessDestination, shows nothing while it is null,
 * and clears it on back.
 */
package tz.co.julio.replica

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Loads a business endpoint and mirrors it into offline history; on server or network
// failure the last saved copy is returned, flagged as cached.
internal suspend fun businessCached(model: InboxModel, path: String): Pair<JSONObject, Boolean> {
    val owner = model.app.session.userId
    val credential = model.app.session.token
    try {
        val data = model.api.call(path, token = credential) as JSONObject
        model.app.history.save("business-cache:$path", data, owner)
        return data to false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A status below 500, for example 404, replaces the saved copy with an empty object. The
        // length check further down treats that object as no copy, so later outages rethrow
        // instead of serving it.
        if (e is ApiFailure && e.status < 500) {
            model.app.history.save("business-cache:$path", JSONObject(), owner)
            throw e
        }
        val cached = model.app.history.read("business-cache:$path", owner)
        if (cached != null && cached.length() > 0) return cached to true
        throw e
    }
}

@Composable
fun ConsumerBusinessScreen(model: InboxModel, activity: MainActivity) {
    val destination = model.businessDestination ?: return
    // Clearing the destination makes the next composition return early above, which closes this
    // screen.
    BackHandler { model.businessDestination = null }
    // Each destination gets a fresh route body and state.
    key(destination) {
        BusinessContent(model, activity, destination)
    }
}
