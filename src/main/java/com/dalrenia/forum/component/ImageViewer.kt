/*
 * Shows an image inline as a full-width thumbnail requested at size 720, and on tap overlays the
 * full image on a black box that fills the available space; tapping the overlay closes it. The
 * inline slot starts square and takes the thumbnail's own width-to-height ratio once it loads.
 */
package com.dalrenia.forum.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrenia.forum.appThumbnailUrl

@Composable
fun ImageViewer(url: String) {
    var full by remember { mutableStateOf(false) }
    // Keyed on url, so a new image starts square again, while the overlay flag is not keyed and
    // survives a url change.
    var ratio by remember(url) { mutableStateOf(1f) }

    AsyncImage(
        model = appThumbnailUrl(url, 720),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .heightIn(max = 720.dp)
            .clickable { full = true },
        onSuccess = { success ->
            val d = success.result.drawable
            val w = d.intrinsicWidth
            val h = d.intrinsicHeight
            // Adopt the image's own aspect ratio, kept within sane bounds
            if (w > 0 && h > 0) {
                // For example, 4000 by 1000 gives 4.0, clamped to 3.0, and 300 by 1000 gives 0.3,
                // raised to 0.45.
                ratio = (w.toFloat() / h.toFloat()).coerceIn(0.45f, 3.0f)
            }
        },
        contentScale = ContentScale.Fit
    )

    if (full) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { full = false },
            contentAlignment = Alignment.TopStart
        ) {
            // Loads the url itself rather than the resized thumbnail.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
