/*
 * Draws one upload's status as a rounded card: a 56 dp square on the left, a text column in the
 * middle, and optional retry and cancel buttons on the right. The square shows the thumbnail, or a
 * document icon when there is none, and a phase-dependent indicator sits on top of it. For uploads
 * whose fraction is known, a percentage chip is also drawn there. The middle column shows a status
 * line chosen from value.phase, byte counts when the total is known, and a file counter for
 * batches. The card holds no state of its own, so each new UploadProgress redraws it completely.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun TransferCard(
    value: UploadProgress,
    thumbnail: Uri? = null,
    retry: (() -> Unit)? = null,
    cancel: (() -> Unit)? = null
) {
    // PREPARING has no branch of its own, so it falls to else, as does any phase not listed here.
    val statusLabel = when (value.phase) {
        TransferPhase.QUEUED -> "Waiting to upload"
        TransferPhase.UPLOADING -> "Uploading"; TransferPhase.WAITING_FOR_NETWORK -> "Waiting for connection"
        TransferPhase.FINALIZING -> "Finishing upload…"; TransferPhase.COMPLETE -> "Upload complete"
        TransferPhase.FAILED -> "Upload failed"
        else -> "Preparing media…"
    }
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow, shape = RoundedCornerShape(20.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Children of a Box are stacked in the order they are written, so the indicator and
            // the percentage chip are drawn over the thumbnail or icon.
            Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                if (thumbnail != null) {
                    AsyncImage(
                        model = thumbnail,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(5.dp)
                            .fillMaxSize()
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        PhIcons.Regular.Description,
                        null,
                        modifier = Modifier.size(25.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                when {
                    value.phase == TransferPhase.COMPLETE -> Icon(
                        PhIcons.Regular.CheckCircle,
                        null,
                        modifier = Modifier.size(23.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )

                    // Both of these phases draw an indeterminate ring. QUEUED, WAITING_FOR_NETWORK
                    // and FAILED match no branch, so they get no overlay at all.
                    value.phase in listOf(TransferPhase.PREPARING, TransferPhase.FINALIZING) -> CircularProgressIndicator(
                        modifier = Modifier.fillMaxSize(),
                        strokeWidth = 2.dp
                    )

                    value.phase == TransferPhase.UPLOADING -> {
                        val fraction = value.fraction
                        // A null fraction means the size is unknown, so the ring spins instead of
                        // filling.
                        if (fraction == null) {
                            CircularProgressIndicator(Modifier.fillMaxSize(), strokeWidth = 2.dp)
                        } else {
                            // The ring and the chip both treat fraction as a part of 1. For
                            // example, 0.425 fills 42.5% of the ring, and the chip shows 42%.
                            CircularProgressIndicator(
                                progress = { fraction.toFloat() },
                                modifier = Modifier.fillMaxSize(),
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
                // Percentage overlay for known-size uploads.
                if (value.phase == TransferPhase.UPLOADING) {
                    val fraction = value.fraction
                    if (fraction != null) {
                        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)) {
                            // toInt truncates toward zero, so 0.999 shows as 99%, and 100% appears
                            // only when fraction reaches exactly 1.
                            Text("${ (fraction * 100).toInt() }%", modifier = Modifier.padding(3.dp), style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp))
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    copyText(statusLabel),
                    style = MaterialTheme.typography.labelLarge
                )
                // A total of 0 or less is treated as an unknown size, and the byte line is left
                // out. The lambda parameter shadows the outer value, but both name the same
                // object.
                value.takeIf { it.total > 0 }?.let { value ->
                    Text(
                        "${transferSize(value.sent)} / ${transferSize(value.total)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The counter appears only for batches of two or more files. fileIndex is printed
                // exactly as given, with no offset added.
                if (value.fileCount > 1) {
                    Text(
                        formatCopy(
                            "File {current} of {total}",
                            "current" to value.fileIndex,
                            "total" to value.fileCount
                        ),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Each button appears only when its callback is non-null, so callers choose which
            // actions the card offers.
            retry?.let {
                IconButton(onClick = it) { Icon(PhIcons.Regular.ArrowClockwise, "Retry upload") }
            }
            cancel?.let {
                IconButton(onClick = it) { Icon(PhIcons.Regular.X, "Cancel upload") }
            }
        }
    }
}

/**
 * Sizes below 1 MiB use integer division, so 1_048_575 bytes gives "1023 KB" and anything under
 * 1024 bytes gives "0 KB". From 1 MiB upward the value has one decimal, so 1_572_864 bytes gives
 * "1.5 MB". Locale.ROOT keeps the decimal separator a dot whatever the device language is.
 */
private fun transferSize(bytes: Long): String =
    if (bytes < 1_048_576) "${bytes / 1024} KB" else
        String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
