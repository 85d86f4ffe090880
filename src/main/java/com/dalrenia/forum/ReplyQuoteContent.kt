/*
 * Draws a quoted reply as a padded column: a label naming the quoted author when known, then the
 * quoted text cleaned by cleanDiscuzText and capped at four lines. QuoteCardContent exposes this
 * as a ColumnScope extension by wrapping the quote in ReplyQuoteContent and calling Content.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ReplyQuoteContent(
    private val quote: ParsedReplyQuote
) {

    @Composable
    fun ColumnScope.Content() {

        Column(
            modifier = Modifier.padding(10.dp)
        ) {
            // A null author leaves only the label prefix; an author x gives the prefix followed by
            // " @x".
            Text(
                text = "引用" + (quote.author?.let { " @${it}" } ?: ""),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )

            Spacer(Modifier.height(4.dp))

            Text(
                text = cleanDiscuzText(quote.quotedText),
                maxLines = 4,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The quote card's content inside a reply (ReplyItemContent), drawn by ReplyQuoteContent. */
@Composable
internal fun ColumnScope.QuoteCardContent(quote: ParsedReplyQuote) = with(ReplyQuoteContent(quote)) { Content() }
