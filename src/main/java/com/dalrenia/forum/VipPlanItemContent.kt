/*
 * Shows the VipPlan at an index as a VipChoiceCard; tapping it stores the plan's id in the shared
 * selection state.
 */
package com.dalrenia.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class VipPlanItemContent(val items: List<VipPlan>, val selectedPlanIdState: MutableState<Int?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val id = item.id
        val isSelected = selectedPlanIdState.value?.equals(id) == true
        val title = item.name
        // A blank description falls back to a days line, e.g. days 30 gives 有效期 30 天, or to a
        // generic label when days is 0 or less.
        val desc = item.description.ifBlank { if (item.days > 0) "有效期 ${item.days} 天" else "会员套餐" }
        val price = "¥${item.price}"
        val onClick = remember(item) {
            { selectedPlanIdState.value = item.id }
        }
        VipChoiceCard(isSelected, title, desc, price, onClick)
    }
}
