/*
 * Turns raw Discuz post text into display text with precompiled regexes. It formats times, strips
 * markup, splits off a leading quote and removes single image codes.
 */
package com.dalrenia.forum

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val quoteBlock = Regex("""\[quote](.*?)\[/quote]""", RegexOption.DOT_MATCHES_ALL)
private val quoteHeader = Regex("""\[color=[^\]]*]\s*(.+?) 发表于 [^\[]*\[/color]""")
private val imageCode = Regex("""\[img[^\]]*].*?\[/img]""", RegexOption.DOT_MATCHES_ALL)
private val styleTag = Regex(
    """\[/?(b|i|u|s|color|size|font|url|email|align|backcolor|float|indent|p|list|\*|hr|table|tr|td|attach|media)(=[^\]]*)?]""",
    RegexOption.IGNORE_CASE
)
private val lineBreakTag = Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE)
private val htmlTag = Regex("""<[^>]+>""")
private val extraBlankLines = Regex("""\n{3,}""")
private val replyToPrefix = Regex("""^回复 @[^：\n]*：""")

/** 论坛时间（秒）显示为 yyyy-MM-dd HH:mm；没有时间时为空。 */
fun formatForumTime(dateline: Long?): String {
    // Null, zero or negative values give "". Otherwise the seconds are multiplied by 1000 and
    // formatted in the default time zone.
    if (dateline == null || dateline <= 0) return ""
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(dateline * 1000))
}

/** 去掉 Discuz 代码、HTML 标签与引用块，只留可读文字；图片另行显示。 */
fun cleanDiscuzText(text: String?): String {
    if (text.isNullOrEmpty()) return ""
    // Order matters. Quotes and images go first, and <br> becomes a newline before the generic tag
    // strip could delete it. Entities are decoded last, with &amp; after the others, so &amp;lt;
    // ends as the text &lt; rather than <.
    return text
        .replace(quoteBlock, "")
        .replace(imageCode, "")
        .replace(lineBreakTag, "\n")
        .replace(htmlTag, "")
        .replace(styleTag, "")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .replace(extraBlankLines, "\n\n")
        .trim()
}

/** 拆出回复开头的引用块；没有引用时返回 null。回复正文去掉“回复 @某人：”前缀。 */
fun splitReplyQuote(text: String?): ParsedReplyQuote? {
    if (text.isNullOrEmpty()) return null
    // Only the first [quote] block is used, matched lazily up to the first [/quote].
    val match = quoteBlock.find(text) ?: return null
    val body = match.groupValues[1]
    val header = quoteHeader.find(body)
    // With a header, the quoted text starts right after its [/color] and the author is group 1.
    // Without a header, the author is null.
    val quoted = if (header != null) body.substring(header.range.last + 1) else body
    val rest = text.removeRange(match.range).trim().replaceFirst(replyToPrefix, "")
    return ParsedReplyQuote(header?.groupValues?.get(1)?.trim(), quoted.trim(), rest.trim())
}

/** 从正文里删掉这张图片的 [img] 代码（连同其后的换行）。 */
fun removeImageCode(message: String, imageUrl: String): String =
    message.replace(Regex("""\[img[^\]]*]""" + Regex.escape(imageUrl) + """\[/img]\n?"""), "")
