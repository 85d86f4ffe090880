/*
 * Pays for a VIP plan with credits, reports the result in the notice and always clears the
 * submitting flag afterwards.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun submitVipCreditsPayment(
    selectedPlan: VipPlan,
    notice: MutableState<String>,
    reloadKey: MutableIntState,
    submitting: MutableState<Boolean>
) {
    try {
        val response = ApiClient.api.payVipByCredits(planId = selectedPlan.id)
        notice.value = response.message ?: if (response.code == 0) "VIP 已开通" else "开通失败"
        // Only a success bumps the key, for example from 3 to 4.
        if (response.code == 0) reloadKey.intValue += 1
    } catch (_: Exception) {
        notice.value = "积分支付失败，请稍后重试"
    }
    submitting.value = false
}
