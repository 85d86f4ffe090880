/*
 * Shows the VipPayWay at an index as a VipChoiceCard whose description depends on the way's id,
 * and whose tap selects that way in the shared state.
 */
package com.dalrenia.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class VipWayItemContent(val items: List<VipPayWay>, val infoState: MutableState<VipInfoData?>, val selectedWayIdState: MutableState<Int?>, val showManualPaymentState: MutableState<Boolean>, val noticeState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val id = item.id
        // Id 4 shows the credit balance from infoState, falling back to 0 and an empty name while
        // it is null; id 5 and every other id get fixed texts.
        val desc = when (id) {
            4 -> {
                "余额：${infoState.value?.creditBalance ?: 0} ${infoState.value?.creditName ?: ""}，支付后立即开通"
            }
            5 -> "按页面金额转入 USDT，付款后点击“我已付款”通知管理员"
            else -> "扫码付款后提交交易单号，管理员审核开通"
        }
        val isSelected = selectedWayIdState.value?.equals(id) == true
        val title = item.name
        val price = ""
        val onClick = remember(item) {
            {
                selectedWayIdState.value = item.id
                // Only id 3 also sets showManualPaymentState to true and writes a notice message.
                if (item.id == 3) {
                    showManualPaymentState.value = true
                    noticeState.value = "请点击权限领取后的手动付款，添加客服微信进行付款。"
                }
            }
        }
        VipChoiceCard(isSelected, title, desc, price, onClick)
    }
}
