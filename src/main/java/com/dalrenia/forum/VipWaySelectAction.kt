/*
 * Click handler that marks this payment way as selected, hides the manual-payment panel and clears
 * the notice, so nothing from a previous choice remains.
 */
package com.dalrenia.forum

import androidx.compose.runtime.MutableState

class VipWaySelectAction(
    private val way: VipPayWay,
    private val selectedWayId: MutableState<Int?>,
    private val showManualPayment: MutableState<Boolean>,
    private val notice: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedWayId.value = way.id
        showManualPayment.value = false
        notice.value = ""
    }
}
