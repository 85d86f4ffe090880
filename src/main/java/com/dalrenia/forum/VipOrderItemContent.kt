/*
 * Renders the VipOrder at a given index as a full-width card with three text lines spaced 6 dp
 * apart: the order id in muted small text, the plan name in bold, and the amount in the theme's
 * primary colour.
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

class VipOrderItemContent(val items: List<VipOrder>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = "订单号：" + item.id, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(text = item.planName, fontWeight = FontWeight.Bold)
                // The amount is appended as-is, with no formatting beyond its toString form.
                Text(text = "价格：" + item.amount, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
