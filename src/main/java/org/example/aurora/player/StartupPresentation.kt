/*
 * Composable cover shown during player start-up: a black box with the title centred in white, over
 * dimmed cropped artwork when there is some.
 */
package org.example.aurora.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/** The start-up cover: the title over its artwork, when the artwork is cached. */
@Composable
fun StartupPresentation(title: String, artwork: ImageBitmap?, modifier: Modifier) {
    // The black background fills any space the artwork does not cover and is the whole cover when
    // there is none.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // Drawn first, so the title sits on top; an alpha of 0.45 dims it so the text stays
        // readable.
        artwork?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.45f) }
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineMedium)
    }
}
