/*
 * Draws a profile header: a 260dp box whose top 220dp is a gradient banner, optionally covered by
 * a cached banner photo, with two stacked wave shapes along its lower part. A circular avatar
 * surface sits at the bottom center and overlaps the banner. One blended outline color is shared
 * by the back wave and the avatar border so the two match.
 */
package tz.co.julio.replica

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ProfileHero(person: JSONObject, model: InboxModel, colors: List<Color>) {
    val surface = MaterialTheme.colorScheme.surface
    // colors.last() throws on an empty list, so at least one color is required; 0.32f blends 32%
    // of the last gradient color into the surface color.
    val outlineColor = lerp(surface, colors.last(), 0.32f)
    Box(Modifier.fillMaxWidth().height(260.dp)) {
        Box(Modifier.fillMaxWidth().height(220.dp).background(Brush.linearGradient(colors))) {
            // Both a missing key, which optString reports as an empty string, and a literal "null"
            // string count as having no banner.
            val banner = person.optString("banner_url").takeIf { it.isNotBlank() && it != "null" }
            if (banner != null)
                CachedPhoto(json("preview_url" to banner, "media_version" to person.optString("banner_version"), "mime_type" to "image/jpeg"), model, Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize()) {
                // Fills the area below a curved line, shifted down by the given offset
                fun wave(color: Color, up: Float) {
                    val p = Path(); val w = size.width; val h = size.height
                    p.moveTo(0f, h*.72f+up); p.cubicTo(w*.3f, h*.46f+up, w*.6f, h*1.16f+up, w, h*.7f+up); p.lineTo(w,h); p.lineTo(0f,h); p.close(); drawPath(p, color)
                }
                // The surface wave is drawn 18dp lower over the outline wave, so only an 18dp band
                // of the outline shows above it.
                wave(outlineColor, 0f); wave(surface, 18.dp.toPx())
            }
        }
        // The 132dp circle spans 128dp to 260dp in the 260dp box, so it overlaps the 220dp banner
        // by 92dp.
        Surface(Modifier.align(Alignment.BottomCenter).size(132.dp), CircleShape, surface, border = BorderStroke(4.dp, outlineColor), shadowElevation = 4.dp) {
            // The 7dp padding on each side leaves 118dp inside the 132dp circle.
            Box(Modifier.padding(7.dp), contentAlignment = Alignment.Center) {
                Avatar(person.optString("avatar_url"), person.optString("name"), model, 116)
            }
        }
    }
}
