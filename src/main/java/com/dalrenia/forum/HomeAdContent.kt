/*
 * Renders the ad at index i of a lazy list as a banner, which opens threads through onOpenThread.
 */
package com.dalrenia.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeAdContent(
    private val items: List<HomeAd>,
    private val onOpenThread: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An ad whose image is null or blank draws nothing, leaving that slot empty.
        items[i].let { ad -> if (!ad.image.isNullOrBlank()) HomeAdBanner(ad, onOpenThread) }
    }
}
