package tz.co.julio.replica.media

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable

/** The editors' zoom slider over the given range. */
@Composable
fun ReviewAdjustment(value: Float, range: ClosedFloatingPointRange<Float>, enabled: Boolean, onChange: (Float) -> Unit) =
    Slider(value.coerceIn(range), onChange, enabled = enabled, valueRange = range)
