/*
 * Drives the credit top-up screen from one set of remembered states: recharge info loaded once on
 * entry, the chosen amount and payment way, an optional USDT order with its support messages, and
 * an order-list mode toggled from the top bar. Way id 5 is the USDT path. It passes usdtOrder to
 * submitUsdtOrder, and once usdtOrder holds an order the payment card and message box appear.
 * Every other way opens an inline form handled by submitCreditRecharge. Order lists and support
 * messages reload through LaunchedEffect keys rather than direct calls, so the order in which
 * these states change decides what refreshes.
 */
package com.dalrenia.forum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.dalrenia.forum.ComposableSingletonsCreditRechargeScreen as Labels

/** 常用的充值数量；也可自定义。 */
private val rechargeAmounts = listOf(100, 500, 1000, 3000)

/**
 * C币充值：选择数量与支付方式。扫码方式付款后提交付款凭据，由管理员审核到账；USDT 先创建订单，
 * 转账后点“我已付款”通知管理员核对，可留言。右上角切换到充值订单。
 */
@Composable
fun CreditRechargeScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<CreditRechargeInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val notice = remember { mutableStateOf("") }
    val presetCredits = remember { mutableStateOf<Int?>(null) }
    val customCredits = remember { mutableStateOf("") }
    val selectedWayId = remember { mutableStateOf<Int?>(null) }
    val showPayment = remember { mutableStateOf(false) }
    val showOrders = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf("") }
    val transactionNo = remember { mutableStateOf("") }
    val usdtOrder = remember { mutableStateOf<UsdtOrderData?>(null) }
    val paymentNoticeDone = remember { mutableStateOf(false) }
    val paymentNoticeSending = remember { mutableStateOf(false) }
    val supportReload = remember { mutableStateOf(0) }
    val supportText = remember { mutableStateOf("") }
    val supportSending = remember { mutableStateOf(false) }
    val supportMessages = remember { mutableStateOf<List<UsdtSupportMessage>>(emptyList()) }
    val orders = remember { mutableStateOf<List<CreditRechargeOrder>>(emptyList()) }
    val usdtHistory = remember { mutableStateOf<List<UsdtOrder>>(emptyList()) }

    // Runs once per entry. loading turns false whether the request succeeded, returned an error
    // code or threw, so the loading row never stays up.
    LaunchedEffect(Unit) {
        try {
            val response = ApiClient.api.getCreditRechargeInfo()
            val data = response.data
            if (response.code == 0 && data != null) info.value = data
            else notice.value = response.message ?: "充值信息加载失败"
        } catch (e: Exception) {
            notice.value = "充值信息加载失败，请检查网络"
        }
        loading.value = false
    }
    // Keyed on submitting and paymentNoticeDone as well as showOrders. When a submit finishes
    // (submitting back to false) or a paid notice succeeds while the list is open, the orders and
    // USDT history reload; while submitting is true nothing loads.
    LaunchedEffect(showOrders.value, submitting.value, paymentNoticeDone.value) {
        if (showOrders.value && !submitting.value) loadCreditRechargeOrders(orders, notice, usdtHistory)
    }
    // A new or cleared USDT order resets the paid flag and drops the previous order's messages, so
    // they never appear under another order.
    LaunchedEffect(usdtOrder.value) {
        paymentNoticeDone.value = false
        supportMessages.value = emptyList()
    }
    // Loads messages for the current order. It loads again whenever supportReload changes, which
    // notifyCreditUsdtPaid does after a successful notice. With no order nothing loads.
    LaunchedEffect(usdtOrder.value, supportReload.value) {
        usdtOrder.value?.let { loadCreditSupportMessages(it, supportMessages, notice) }
    }

    val data = info.value
    val creditName = data?.credit_name ?: "C币"
    // A non-blank custom entry overrides the preset: " 200 " gives 200, while "abc" gives null and
    // disables the pay button even if a preset is selected. A blank entry falls back to
    // presetCredits.
    val credits = if (customCredits.value.isBlank()) presetCredits.value else customCredits.value.trim().toIntOrNull()
    // Null until a way is picked, or when the selected id is not among the loaded ways.
    val way = data?.ways?.find { it.id == selectedWayId.value }
    val order = usdtOrder.value

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = Labels.returnButtonLabel)
            Text("${creditName}充值", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = { showOrders.value = !showOrders.value }) {
                Text(if (showOrders.value) "去充值" else "充值订单")
            }
        }
        if (notice.value.isNotBlank()) {
            Text(notice.value, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (showOrders.value) {
                // The empty hint checks only the regular orders, so it can appear above a
                // non-empty USDT history.
                if (orders.value.isEmpty()) item(content = Labels.noOrdersItem)
                items(orders.value, key = { "recharge-${it.id}" }) { RechargeOrderCard(it) }
                val usdt = usdtHistory.value
                if (usdt.isNotEmpty()) {
                    item(content = Labels.usdtOrdersHeading)
                    items(usdt.size, UsdtOrderKey({ it.tradeNo }, usdt), UsdtOrderContentType(UsdtOrderDefaultKey, usdt)) {
                        UsdtOrderItemContent(usdt)(this, it)
                    }
                }
                // Order mode ends the list here, so none of the purchase items below are composed.
                return@LazyColumn
            }
            if (loading.value) item(content = Labels.loadingItem)
            // Without recharge info (still loading or failed to load), only the loading row and
            // the notice are shown.
            if (data == null) return@LazyColumn
            item {
                Column {
                    Text("1 元 = ${data.rate} $creditName，最低充值 ${data.min} $creditName")
                    Text("USDT 付款最低 ¥${data.minCny}", style = MaterialTheme.typography.bodySmall)
                }
            }
            item(content = Labels.chooseAmountHeading)
            // A preset card is marked only while the custom field is blank. Picking one clears the
            // custom field so the preset takes effect in credits.
            items(rechargeAmounts) { amount ->
                VipChoiceCard(customCredits.value.isBlank() && presetCredits.value == amount, "$amount $creditName", "", "¥${yuan(amount, data.rate)}") {
                    presetCredits.value = amount
                    customCredits.value = ""
                }
            }
            item {
                OutlinedTextField(
                    customCredits.value, { customCredits.value = it }, Modifier.fillMaxWidth(),
                    label = Labels.customAmountFieldLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            item(content = Labels.choosePayWayHeading)
            // Way id 5 gets the USDT description; every other way is described as scan, then
            // submit.
            items(data.ways) { w ->
                val desc = if (w.id == 5) "按页面金额转入 USDT，付款后点击“我已付款”通知管理员" else "扫码付款后提交交易单号，管理员审核到账"
                VipChoiceCard(w.id == selectedWayId.value, w.name, desc, "", VipWaySelectAction(w, selectedWayId, showPayment, notice))
            }
            item {
                Button(
                    enabled = credits != null && way != null && !submitting.value,
                    onClick = {
                        if (credits != null && way != null) {
                            // USDT sets submitting before launching, so the button disables before
                            // the order request starts. Other ways only reveal the payment form
                            // below; nothing is sent yet.
                            if (way.id == 5) {
                                submitting.value = true
                                scope.launch { submitUsdtOrder("credit", credits, usdtOrder, notice, submitting) }
                            } else {
                                showPayment.value = true
                            }
                        }
                    }
                ) {
                    Text(
                        when {
                            credits == null -> "请选择充值数量"
                            way?.id == 5 -> "创建 USDT 订单（¥${yuan(credits, data.rate)}）"
                            else -> "去付款（¥${yuan(credits, data.rate)}）"
                        }
                    )
                }
            }
            // The USDT card and support box follow whatever order is in usdtOrder, whichever way
            // is currently selected.
            if (order != null) {
                item {
                    // Takes the QR of way 5 from the loaded ways, or an empty string when that way
                    // is absent.
                    UsdtPaymentCard(
                        order, data.ways.find { it.id == 5 }?.qr.orEmpty(), notice,
                        Labels.copyAddressButtonLabel, Labels.downloadQrButtonLabel,
                        paymentNoticeDone.value, paymentNoticeSending.value
                    ) {
                        // Set before launch; notifyCreditUsdtPaid clears it when the request ends.
                        paymentNoticeSending.value = true
                        scope.launch { notifyCreditUsdtPaid(order, notice, paymentNoticeDone, supportReload, paymentNoticeSending) }
                    }
                }
                item {
                    UsdtSupportBox(supportMessages.value, supportText, supportSending.value, Labels.supportMessageFieldLabel, Labels.sendSupportButtonLabel) {
                        supportSending.value = true
                        scope.launch { sendCreditSupportMessage(order, supportText, notice, supportReload, supportSending) }
                    }
                }
            }
            // Shown only while showPayment is set, the amount is valid and a non-USDT way is
            // selected. Clearing the amount hides the form without resetting showPayment, so it
            // reappears once the amount is valid again.
            if (showPayment.value && credits != null && way != null && way.id != 5) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${way.name}：请支付 ¥${yuan(credits, data.rate)}", fontWeight = FontWeight.Bold)
                        Text("付款后填写付款账号和交易单号，管理员审核后到账 $credits $creditName。", style = MaterialTheme.typography.bodySmall)
                        // A blank qr shows no image, only the amount text and the input fields.
                        if (way.qr.isNotBlank()) AsyncImage(model = way.qr, contentDescription = "${way.name}收款码", modifier = Modifier.size(180.dp))
                        OutlinedTextField(account.value, { account.value = it }, Modifier.fillMaxWidth(), label = Labels.payAccountFieldLabel, singleLine = true)
                        OutlinedTextField(transactionNo.value, { transactionNo.value = it }, Modifier.fillMaxWidth(), label = Labels.transactionNoFieldLabel, singleLine = true)
                        Button(
                            enabled = !submitting.value,
                            onClick = {
                                submitting.value = true
                                scope.launch { submitCreditRecharge(credits, way, account, transactionNo, notice, showPayment, showOrders, submitting) }
                            },
                            content = Labels.submitOrderButtonLabel
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun RechargeLoading() = LoadingVip()

@Composable
private fun RechargeOrderCard(order: CreditRechargeOrder) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${order.credits} C币  ¥${order.amount}", fontWeight = FontWeight.Bold)
            // order.time is in seconds and is multiplied by 1000 for Date. The pattern has no year
            // and uses the device locale.
            Text(
                "订单号：${order.id}  ${order.way}  ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(order.time * 1000))}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(order.statusText, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** [credits] 按 1 元 = [rate] C币 折成的人民币金额，最多两位小数。 */
private fun yuan(credits: Int, rate: Double): String =
    BigDecimal(credits / rate).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** “我已付款”：请管理员核对 C币充值订单的到账。 */
private suspend fun notifyCreditUsdtPaid(
    order: UsdtOrderData,
    notice: MutableState<String>,
    paymentNoticeDone: MutableState<Boolean>,
    supportReload: MutableState<Int>,
    paymentNoticeSending: MutableState<Boolean>
) {
    // A server message wins over both fallbacks. Only code 0 marks the notice as done and bumps
    // supportReload, which makes the support-message effect reload.
    try {
        val response = ApiClient.api.notifyUsdtVipPaid(orderNo = order.orderNo, orderId = order.orderId, type = "credit")
        notice.value = response.message ?: if (response.code == 0) "已通知管理员核对到账" else "通知发送失败，请稍后重试"
        if (response.code == 0) {
            paymentNoticeDone.value = true
            supportReload.value += 1
        }
    } catch (_: Exception) {
        notice.value = "通知发送失败，请稍后重试"
    }
    // Cleared after both the success path and the caught-exception path, so a later notice can
    // still be sent after a failure.
    paymentNoticeSending.value = false
}
