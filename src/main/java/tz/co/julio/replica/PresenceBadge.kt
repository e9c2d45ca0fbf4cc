/*
 * Renders a one-line presence badge for one peer: a small dot coloured by the `online` flag,
 * followed by a label built from that peer's entry in a JSON array of presence hints. A manual
 * availability takes priority. Otherwise the label comes from `presenceLabel`, which falls back to
 * `presenceHint`'s age buckets. When no age is known, the `online` and `state` fields decide the
 * label. The two helpers give French, Swahili and Chinese strings for "fr", "sw" and "zh", and
 * English for any other language code.
 */
package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray

// The availabilities a person chooses in their preferences, by key.
val availabilityLabels = mapOf("around" to "Around", "flow" to "In my flow", "space" to "A little space")

@Composable
fun PresenceBadge(items: JSONArray?, peer: Int) {
    // Nothing is drawn when the array is null or no entry matches. An entry without `user_id`
    // reads as 0, so it matches only when peer is 0.
    val hint = (items?.objects() ?: return).firstOrNull { it.optInt("user_id") == peer } ?: return
    // A value of -1 marks a missing age, and every branch below checks `age >= 0` before showing
    // time-based text.
    val age = hint.optInt("age_minutes", -1)
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        val online = hint.optBoolean("online")
        Box(Modifier.size(5.dp).background(if (online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, CircleShape))
        // A manually chosen availability wins over the automatic state.
        val label = if (!hint.optBoolean("automatic", true)) {
            // A missing `automatic` field counts as true, so only an explicit false reaches this
            // branch. An unknown availability key falls back to "Around". For example, "space"
            // while offline at age 45 gives the availability text plus the 45-minute hint.
            copyText(availabilityLabels[hint.optString("availability")] ?: "Around") + if (online) " · ${copyText("Online")}" else if (age >= 0) " · ${presenceHint(age, UiLanguages.current)}" else ""
        } else if (age >= 0) presenceLabel(age, online, hint.optString("state") == "flow", UiLanguages.current)
        else if (online) copyText(if (hint.optString("state") == "flow") "In my flow" else "Around") + " · ${copyText("Online")}"
        else copyText(if (hint.optString("state") == "recent") "Recently around" else "A little space")
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Sorts the minutes into buckets: under 3, under 60, under 1,440 (one day), then anything older.
 * For example, 45 gives "Last here about 45m ago" in English.
 */
fun presenceHint(minutes: Int, language: String): String = when {
    minutes < 0 -> ""
    minutes < 3 -> when (language) { "fr" -> "Présent récemment"; "sw" -> "Alikuwepo hivi karibuni"; "zh" -> "刚刚活跃"; else -> "Here moments ago" }
    minutes < 60 -> when (language) { "fr" -> "Actif il y a environ $minutes min"; "sw" -> "Alikuwepo takriban dk $minutes zilizopita"; "zh" -> "约 $minutes 分钟前活跃"; else -> "Last here about ${minutes}m ago" }
    minutes < 1_440 -> when (language) { "fr" -> "Actif plus tôt aujourd’hui"; "sw" -> "Alikuwepo mapema leo"; "zh" -> "今天较早活跃"; else -> "Here earlier today" }
    else -> when (language) { "fr" -> "Actif ces derniers jours"; "sw" -> "Alikuwepo siku chache zilizopita"; "zh" -> "近日活跃"; else -> "Here in recent days" }
}

/**
 * A negative age returns an empty string. Being online outranks age, and flow only chooses between
 * the two online phrasings.
 */
fun presenceLabel(minutes: Int, online: Boolean, flow: Boolean, language: String): String = when {
    minutes < 0 -> ""
    online -> if (flow) when (language) { "fr" -> "Concentré · en ligne"; "sw" -> "Anajikita · yupo sasa"; "zh" -> "专注中 · 在线"; else -> "In my flow · online" } else when (language) { "fr" -> "Dans les parages · en ligne"; "sw" -> "Yupo sasa"; "zh" -> "在线"; else -> "Around · online" }
    else -> presenceHint(minutes, language)
}
