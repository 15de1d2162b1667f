/*
 * Turns a chosen image file into a small JPEG data URI and shows such a URI as a round avatar.
 * profilePhoto limits file size and pixel count, decodes with subsampling, crops to the centre at
 * 256×256 and encodes JPEG under 64 KB. ProfileAvatar decodes the URI off the main thread with
 * matching limits and falls back to a text label when there is no usable photo.
 */
package org.example.aurora.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

import javax.imageio.ImageIO

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Throws IllegalArgumentException or IllegalStateException when the file, its dimensions or the
 * encoded result exceed the limits, so callers must handle failure.
 */
fun profilePhoto(path: Path): String {
    require(Files.size(path) <= 8 * 1024 * 1024) { "Escolhe uma imagem até 8 MB." }
    val original = ImageIO.createImageInputStream(path.toFile()).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: error("Imagem não reconhecida.")
        try {
            reader.input = input
            // Multiplying as Long keeps large dimensions from overflowing Int before the
            // 16-megapixel comparison.
            require(reader.getWidth(0).toLong() * reader.getHeight(0) <= 16_000_000L)
            // Subsample large images while decoding so the 256 px target is reached cheaply
            val step = max(1, minOf(reader.getWidth(0), reader.getHeight(0)) / 256)
            // For a 1024×768 source, step is 768 / 256 = 3, so about 341×256 pixels are decoded.
            reader.read(0, reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) })
        } finally {
            reader.dispose()
        }
    }
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    try {
        // Taking the larger ratio makes the image cover the square: a 512×256 image gets scale 1.0
        // and is drawn 512 wide.
        val scale = max(256 / original.width.toDouble(), 256 / original.height.toDouble())
        val width = (original.width * scale).toInt()
        val height = (original.height * scale).toInt()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // Negative offsets centre the overflow, so that 512-wide image starts at x = -128 and both
        // sides are cropped.
        graphics.drawImage(original, (256 - width) / 2, (256 - height) / 2, width, height, null)
    } finally {
        graphics.dispose()
        original.flush()
    }
    // check fails if no JPEG writer is available.
    val bytes = ByteArrayOutputStream().also { check(ImageIO.write(image, "jpeg", it)) }.toByteArray().also { image.flush() }
    // Rejects photos whose JPEG still exceeds 64 KB, the same bound ProfileAvatar applies on
    // decode.
    require(bytes.size <= 64 * 1024)
    return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)
}

/** Shows the profile photo, or else the first word of the avatar label or the name's initial. */
@Composable
fun ProfileAvatar(profile: Profile) {
    // Keyed on profile.avatar, so decoding restarts whenever the avatar string changes.
    val photo by produceState(initialValue = null as ImageBitmap?, profile.avatar) {
        // Clears the previous photo so it doesn't stay on screen while the new one decodes or
        // fails.
        value = null
        // 64 KB in base64 is about 87,400 characters including the prefix, so 90,000 admits any
        // photo that profilePhoto can produce.
        if (profile.avatar.startsWith("data:image/jpeg;base64,") && profile.avatar.length <= 90_000) {
            value = withContext(Dispatchers.IO) {
                // Bad base64, no matching reader, or a failed limit all turn into null, which
                // shows the text fallback.
                runCatching {
                    val bytes = Base64.getDecoder().decode(profile.avatar.substringAfter(','))
                    require(bytes.size <= 64 * 1024)
                    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
                        ImageIO.getImageReaders(input).next().let { reader ->
                            try {
                                reader.input = input
                                require(reader.getWidth(0) <= 256 && reader.getHeight(0) <= 256)
                                reader.read(0).toComposeImageBitmap()
                            } finally {
                                reader.dispose()
                            }
                        }
                    }
                }.getOrNull()
            }
        }
    }
    Box(Modifier.size(80.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
        // Without a photo, the text is the first word of the avatarLabels entry for a non-empty
        // avatar string, or else the uppercased first letter of the name.
        photo?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } ?: Text(
            avatarLabels[profile.avatar]?.takeIf { profile.avatar.isNotEmpty() }?.substringBefore(' ')
                ?: profile.name.take(1).uppercase(),
            style = MaterialTheme.typography.displaySmall,
        )
    }
}
