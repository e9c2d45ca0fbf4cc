package tz.co.julio.replica

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Composable lambdas of IncomingCallActivity.kt that capture no state, kept as shared singletons.
internal object `ComposableSingletons$IncomingCallActivityKt` {

    /**
     * These icons carry content descriptions, which accessibility services read out as their
     * labels.
     */
    internal val `lambda$1369795480`: @Composable () -> Unit = {
        Icon(PhIcons.Default.CallEnd, contentDescription = "Decline")
    }

    internal val `lambda$117002049`: @Composable () -> Unit = {
        Icon(PhIcons.Default.Call, contentDescription = "Answer")
    }
}
