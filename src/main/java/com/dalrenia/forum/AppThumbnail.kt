/*
 * Only URLs that start with the current domain string get the width parameter; null, blank and
 * other URLs pass through unchanged.
 */
package com.dalrenia.forum

/** 论坛自己的图片改走缩略图地址（加 w=宽度，由服务器缩放），其他地址原样返回。 */
fun appThumbnailUrl(url: String?, width: Int): String? {
    val domain = DomainManager.domain
    if (url.isNullOrBlank() || domain.isBlank() || !url.startsWith(domain)) return url
    return url + (if ('?' in url) "&" else "?") + "w=" + width
}
