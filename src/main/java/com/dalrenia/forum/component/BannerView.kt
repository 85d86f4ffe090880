/*
 * Shows home-page banners as a horizontal row of fixed-size cards, each with a cropped image and a
 * one-line caption, and reports the tid of a tapped banner through onOpenThread. A banner without
 * a tid, image or subject still appears, just without that part.
 */
package com.dalrenia.forum.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrenia.forum.Banner
import com.dalrenia.forum.appThumbnailUrl

/** 首页轮播：横向滑动的主题大图，点开 tid 对应的主题；没有轮播时不占位置。 */
@Composable
fun BannerView(banners: List<Banner>, onOpenThread: (String) -> Unit) {
    // An empty list returns before emitting anything, so the row takes no space.
    if (banners.isEmpty()) return
    LazyRow(
        modifier = Modifier.padding(vertical = 8.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(banners) { banner ->
            Box(
                Modifier
                    .width(280.dp)
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !banner.tid.isNullOrBlank()) { banner.tid?.let(onOpenThread) }
            ) {
                // Without an image, the card shows its surfaceVariant background behind the
                // caption.
                if (!banner.image.isNullOrBlank()) {
                    AsyncImage(
                        model = appThumbnailUrl(banner.image, 720),
                        contentDescription = banner.subject,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // The caption sits on a 45% black strip at the bottom so the white text stands out
                // over any image; long subjects are cut to one line with an ellipsis.
                banner.subject?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.45f))
                            .padding(8.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
