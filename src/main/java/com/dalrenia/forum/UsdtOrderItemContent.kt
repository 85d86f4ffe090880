/*
 * Renders the UsdtOrder at a given index as a full-width card of stacked text lines spaced 6 dp
 * apart.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class UsdtOrderItemContent(val items: List<UsdtOrder>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = item.title, fontWeight = FontWeight.Bold)
                // Price, wallet address and status are joined into one small line by plain string
                // concatenation, so each value shows in its toString form.
                Text(text = "金额：" + item.price + "  地址：" + item.walletAddress + "  状态：" + item.status, style = MaterialTheme.typography.bodySmall)
                Text(text = "Expire: ${item.expireTime}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // A blank tradeNo, including one made only of spaces, yields an empty Text instead
                // of a bare label, so the row stays in the column but shows nothing.
                Text(text = if (item.tradeNo.isBlank()) "" else "吐司订单：${item.tradeNo}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
