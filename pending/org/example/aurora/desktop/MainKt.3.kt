package org.example.aurora.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

private val panel = Color(0xFF152033)
private val muted = Color(0xFFACB9CD)

// Draws a cover image with loading, empty and retry states.
@Composable
fun Poster(
    url: String?,
    modifier: Modifier
) {
    // Keyed on url, so a new url resets the count; incrementing it relaunches the producer.
    var retry by remember(url) { mutableStateOf(0) }
    // Starts true for a non-blank url so the first frame shows the spinner, not the retry button,
    // before the producer has run.
    var loading by remember(url) { mutableStateOf(!url.isNullOrBlank()) }
    val bitmap by produceState<ImageBitmap?>(null, url, retry) {
        // Clears the previous cover so a new url or retry never shows the old image while loading.
        value = null
        loading = !url.isNullOrBlank()
        try {
            if (!url.isNullOrBlank()) {
                value = posters.load(url)
            }
        } finally {
            // Runs whether the load returns, throws or is cancelled, so a failed or empty result
            // falls through to the retry button instead of spinning forever.
            loading = false
        }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(panel),
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let {
            Image(
                it,
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: Column(
            Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Checked before the url so an in-flight load always shows the spinner.
            if (loading) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else if (url.isNullOrBlank()) {
                Text("Capa indisponível", color = muted, style = MaterialTheme.typography.labelMedium)
            } else {
                TextButton(
                    { retry++ },
                    Modifier.focusRing()
                ) { Text("Tentar novamente", color = AuroraColors.Lime) }
            }
        }
    }
}
