package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * A round picture of a person or chat: its initials, with the picture over them once it loads.
 * Only pictures served by the app's own origin are loaded, through its signed-in client.
 */
@Composable
fun Avatar(url: String?, name: String, model: InboxModel, size: Int) {
    val initials = name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.take(1).uppercase() }
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = (size / 2.6).sp)
        url?.takeIf { it.isNotBlank() && it != "null" }?.let(model.api::privateMedia)?.let { picture ->
            AsyncImage(picture.toString(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
