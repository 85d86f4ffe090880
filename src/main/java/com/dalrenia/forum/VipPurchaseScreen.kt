/*
 * Builds the VIP purchase screen from remembered Compose state. An effect keyed on reloadKey
 * fetches the VIP info, and the plan and pay-way lists write their picks into selectedPlanId and
 * selectedWayId. The pay button then branches on the way id into a credits payment, a USDT order
 * or a manual proof form. Submitting, payment-notice and order state drive further effects that
 * reload the order list and the per-order messages, and showOrders swaps the whole list for the
 * order history. Helper composables draw the info header, choice cards, USDT payment card and
 * message box, and downloadQr hands a QR image to the system DownloadManager.
 */
package com.dalrenia.forum

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.dalrenia.forum.ComposableSingletonsVipPurchaseScreen as Labels

/**
 * 开通 VIP：会员说明与权益、套餐和支付方式。扫码方式付款后提交付款凭据，由管理员审核开通；C币支付
 * 立即开通；USDT 先创建订单，转账后点“我已付款”通知管理员核对，可随时留言。右上角切换到我的订单。
 */
@Composable
fun VipPurchaseScreen(onBack: () -> Unit, onRecharge: () -> Unit) {
    // All screen state lives in these remembered holders. The launched helpers receive the holders
    // themselves, not their values, so they can write results, notices and busy flags straight
    // into them and trigger recomposition.
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<VipInfoData?>(null) }
    val loading = remember { mutableStateOf(true) }
    val notice = remember { mutableStateOf("") }
    val reloadKey = remember { mutableIntStateOf(0) }
    val selectedPlanId = remember { mutableStateOf<Int?>(null) }
    val selectedWayId = remember { mutableStateOf<Int?>(null) }
    val showManualPayment = remember { mutableStateOf(false) }
    val showOrders = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val payAccount = remember { mutableStateOf("") }
    val transactionNo = remember { mutableStateOf("") }
    val usdtOrder = remember { mutableStateOf<UsdtOrderData?>(null) }
    val paymentNoticeDone = remember { mutableStateOf(false) }
    val paymentNoticeSending = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    val supportReload = remember { mutableIntStateOf(0) }
    val supportText = remember { mutableStateOf("") }
    val supportSending = remember { mutableStateOf(false) }
    val supportMessages = remember { mutableStateOf<List<UsdtSupportMessage>>(emptyList()) }
    val orders = remember { mutableStateOf<List<VipOrder>>(emptyList()) }
    val usdtHistory = remember { mutableStateOf<List<UsdtOrder>>(emptyList()) }

    // Runs on first composition and again each time reloadKey is bumped, either by the retry
    // button or through the credits payment path, which is handed reloadKey.
    LaunchedEffect(reloadKey.intValue) {
        loading.value = true
        try {
            val response = ApiClient.api.getVipInfo()
            val data = response.data
            if (response.code == 0 && data != null) {
                info.value = data
                // Picks the first plan only when none is selected, so a reload keeps the user's
                // choice. With no rules it stays null, which keeps the pay button disabled.
                if (selectedPlanId.value == null) selectedPlanId.value = data.rules.firstOrNull()?.id
            } else {
                notice.value = response.message ?: "VIP 信息加载失败"
            }
        } catch (e: Exception) {
            // A thrown error leaves info untouched, so after a failed first load data stays null
            // and the retry button appears.
            notice.value = "VIP 信息加载失败，请检查网络"
        }
        // Cleared after success, error code or exception alike. The profile refresh below runs
        // inside runCatching, so a failed fetch is dropped and the cached profile stays as it was.
        loading.value = false
        // A reload follows a credits payment, which changes the user's group and balance.
        if (reloadKey.intValue > 0) UserStore.uid?.let { uid ->
            runCatching { ApiClient.api.getUserProfile(uid) }.getOrNull()?.data?.let { ProfileCache.put(it) }
        }
    }
    // The list is read when it opens and again after each submission or payment notice.
    LaunchedEffect(showOrders.value, submitting.value, paymentNoticeDone.value) {
        // Loads only while the order list is open and no submission is in flight. Because
        // submitting is a key, the list also reloads when a submission ends.
        if (showOrders.value && !submitting.value) loadVipOrders(orders, notice, usdtHistory)
    }
    // A new USDT order starts without a payment notice and with its own messages.
    LaunchedEffect(usdtOrder.value) {
        // Keyed only on usdtOrder, so a new order re-enables 我已付款 and moves the message box back
        // to its pre-payment place.
        paymentNoticeDone.value = false
        showSupport.value = false
        supportMessages.value = emptyList()
    }
    // Refetches the order's messages when the order changes or when supportReload is bumped, as
    // sendVipSupportMessage does after a successful send. With no order it does nothing.
    LaunchedEffect(usdtOrder.value, supportReload.intValue) {
        usdtOrder.value?.let { loadVipSupportMessages(it, supportMessages, notice) }
    }

    // plan and way are looked up by id on every composition. If a reload drops the selected id
    // they become null, which disables the pay button.
    val data = info.value
    val plans = data?.rules.orEmpty()
    val ways = data?.ways.orEmpty()
    val plan = plans.find { it.id == selectedPlanId.value }
    val way = ways.find { it.id == selectedWayId.value }
    val order = usdtOrder.value
    // Both message boxes share this handler, and it does nothing without a USDT order. The busy
    // flag is set before launch so the send button disables at once; sendVipSupportMessage clears
    // it after success, error code or exception.
    val sendSupport = {
        if (order != null) {
            supportSending.value = true
            scope.launch { sendVipSupportMessage(order, supportText, notice, supportReload, supportSending) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = Labels.returnButtonLabel)
            Text(data?.title ?: "开通 VIP", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Toggles between the purchase view and the order history; the label names the view a
            // tap leads to.
            TextButton(onClick = { showOrders.value = !showOrders.value }) {
                Text(if (showOrders.value) "开通 VIP" else "我的订单")
            }
        }
        // A single notice line is shared by every load, payment, copy and download action, and
        // each new message replaces the previous one.
        if (notice.value.isNotBlank()) {
            Text(notice.value, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The order history replaces the whole purchase list; the early return keeps plans and
            // payment cards out of it.
            if (showOrders.value) {
                val list = orders.value
                if (list.isEmpty()) item(content = Labels.noOrdersItem)
                else items(list.size, VipOrderKey({ "order-${it.id}" }, list), VipOrderContentType(VipOrderDefaultKey, list)) {
                    VipOrderItemContent(list)(this, it)
                }
                val usdt = usdtHistory.value
                if (usdt.isNotEmpty()) {
                    // The USDT heading and its rows appear only when there is USDT history.
                    item(content = Labels.usdtOrdersHeading)
                    items(usdt.size, UsdtOrderKey({ it.tradeNo }, usdt), UsdtOrderContentType(UsdtOrderDefaultKey, usdt)) {
                        UsdtOrderItemContent(usdt)(this, it)
                    }
                }
                return@LazyColumn
            }
            // While loading, the spinner row sits above any data already held, so a reload keeps
            // the old plans visible beneath it.
            if (loading.value) item(content = Labels.loadingItem)
            if (data == null) {
                // Retry is offered only once loading has finished with no data; bumping reloadKey
                // restarts the info effect.
                if (!loading.value) item { Button(onClick = { reloadKey.intValue += 1 }, content = Labels.reloadButtonLabel) }
                return@LazyColumn
            }
            item { VipInfoHeader(data) }
            item(content = Labels.choosePlanHeading)
            items(plans.size, VipPlanKey({ "plan-${it.id}" }, plans), VipPlanContentType(VipPlanDefaultKey, plans)) {
                VipPlanItemContent(plans, selectedPlanId)(this, it)
            }
            item(content = Labels.choosePayWayHeading)
            // Pay-way rows are keyed by position only; each row also receives info,
            // showManualPayment and notice.
            items(ways.size) { VipWayItemContent(ways, info, selectedWayId, showManualPayment, notice)(this, it) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only when both a plan and a way are picked and no submission is
                    // running. The flag is set before each launch, so a second tap cannot start a
                    // second request.
                    Button(
                        enabled = plan != null && way != null && !submitting.value,
                        onClick = {
                            if (plan != null && way != null) when (way.id) {
                                4 -> {
                                    submitting.value = true
                                    scope.launch { submitVipCreditsPayment(plan, notice, reloadKey, submitting) }
                                }
                                5 -> {
                                    submitting.value = true
                                    scope.launch { submitUsdtVipOrder(plan, usdtOrder, notice, submitting) }
                                }
                                else -> showManualPayment.value = true
                            }
                        }
                    ) {
                        Text(
                            when (way?.id) {
                                // The credit price is plan price times creditRate, with any
                                // fraction dropped by toInt; for example, price 30 at rate 10
                                // reads 300. A missing plan counts as 0.
                                4 -> "C币支付 ${((plan?.price ?: 0) * data.creditRate).toInt()} ${data.creditName}"
                                5 -> "创建 USDT 订单"
                                else -> "去付款"
                            }
                        )
                    }
                    OutlinedButton(onClick = onRecharge, content = Labels.rechargeButtonLabel)
                }
            }
            // The USDT card and its message box stay while an order exists, even after the user
            // switches plan or way.
            if (order != null) {
                item {
                    // The QR comes from the way with id 5 whatever way is selected. An empty
                    // string hides the image and disables its download.
                    UsdtPaymentCard(
                        order, ways.find { it.id == 5 }?.qr.orEmpty(), notice,
                        Labels.copyAddressButtonLabel, Labels.downloadQrButtonLabel,
                        paymentNoticeDone.value, paymentNoticeSending.value
                    ) {
                        // Marked as sending before launch so 我已付款 disables at once. The helper
                        // receives paymentNoticeDone and showSupport, the flags that disable this
                        // button and move the message box below the notice.
                        paymentNoticeSending.value = true
                        scope.launch {
                            notifyAdminOfUsdtPayment(order, notice, paymentNoticeDone, showSupport, supportReload, paymentNoticeSending)
                        }
                    }
                }
                // Before 我已付款 the user may already write to the admin about this order.
                if (!showSupport.value) item {
                    // Uses the same sendSupport as the post-payment box; only the field and button
                    // labels differ.
                    UsdtSupportBox(supportMessages.value, supportText, supportSending.value, Labels.supportMessageFieldLabel, Labels.sendSupportButtonLabel, sendSupport)
                }
            }
            // Ways 4 and 5 are excluded even if showManualPayment is still set, so switching to
            // those ways hides the proof form.
            if (showManualPayment.value && plan != null && way != null && way.id != 4 && way.id != 5) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The manual amount is the plan price in yuan, unlike the credit amount on
                        // the pay button.
                        Text("${way.name}：请支付 ¥${plan.price}", fontWeight = FontWeight.Bold)
                        Text("付款后填写付款账号和交易单号，管理员审核后开通${plan.name}。", style = MaterialTheme.typography.bodySmall)
                        if (way.qr.isNotBlank()) AsyncImage(model = way.qr, contentDescription = "${way.name}收款码", modifier = Modifier.size(180.dp))
                        OutlinedTextField(payAccount.value, { payAccount.value = it }, Modifier.fillMaxWidth(), label = Labels.payAccountFieldLabel, singleLine = true)
                        OutlinedTextField(transactionNo.value, { transactionNo.value = it }, Modifier.fillMaxWidth(), label = Labels.transactionNoFieldLabel, singleLine = true)
                        // Submits the account and transaction number typed above, passing the
                        // form's own state along with showManualPayment and showOrders.
                        Button(
                            enabled = !submitting.value,
                            onClick = {
                                submitting.value = true
                                scope.launch {
                                    submitVipOrder(plan, way, payAccount, transactionNo, notice, showManualPayment, showOrders, submitting)
                                }
                            },
                            content = Labels.submitProofButtonLabel
                        )
                    }
                }
            }
            // Once the admin has been notified, the message box moves here under the confirmation
            // and uses its own labels.
            if (order != null && showSupport.value) {
                item { Text("已通知管理员核对到账（订单 ${order.orderNo}），审核通过后开通。有问题请留言。") }
                item {
                    UsdtSupportBox(supportMessages.value, supportText, supportSending.value, Labels.paidSupportMessageFieldLabel, Labels.paidSendSupportButtonLabel, sendSupport)
                }
            }
        }
    }
}

/** 会员说明、权益表与 C币余额。 */
@Composable
private fun VipInfoHeader(data: VipInfoData) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (data.info.isNotBlank()) Text(data.info)
        if (data.benefits.isNotBlank()) Text(data.benefits, style = MaterialTheme.typography.bodySmall)
        // The first benefit row is bold as a header. Each cell has weight 1, so a row of three
        // cells splits the width into thirds.
        data.benefitRows.forEachIndexed { index, row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { cell ->
                    Text(
                        cell,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (index == 0) FontWeight.Bold else null
                    )
                }
            }
        }
        Text("${data.creditName}余额：${data.creditBalance}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun LoadingVip() {
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("正在加载…")
    }
}

/** 套餐、支付方式与充值数量的选择卡片；选中的一张带主题色边框。 */
@Composable
fun VipChoiceCard(isSelected: Boolean, title: String, desc: String, price: String, onClick: () -> Unit) {
    // The selection shows only in the border: 2dp in the primary color when selected, 1dp
    // outlineVariant otherwise. The whole card is the click target.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        border = BorderStroke(
            if (isSelected) 2.dp else 1.dp,
            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                // A blank desc or price is left out, so a card can show just its title.
                if (desc.isNotBlank()) {
                    Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (price.isNotBlank()) Text(price, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

/** 一张 USDT 订单的付款信息：金额、收款地址与二维码、“我已付款”。VIP 与 C币充值共用。 */
@Composable
internal fun UsdtPaymentCard(
    order: UsdtOrderData,
    qr: String,
    notice: MutableState<String>,
    copyLabel: @Composable RowScope.() -> Unit,
    qrLabel: @Composable RowScope.() -> Unit,
    paid: Boolean,
    paying: Boolean,
    onPaid: () -> Unit
) {
    // Read during composition, because the click lambdas below cannot read CompositionLocals
    // themselves.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("请转账 ${order.amount} ${order.currency}（${order.network}）", fontWeight = FontWeight.Bold)
            Text("订单号：${order.orderNo}  汇率：${order.rate}", style = MaterialTheme.typography.bodySmall)
            Text("收款地址：${order.receiveAddress}", style = MaterialTheme.typography.bodySmall)
            // expiresAt is taken as seconds and multiplied by 1000 for Date's milliseconds, then
            // shown as month-day hour:minute in the device locale.
            Text(
                "请在 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(order.expiresAt * 1000))} 前完成转账",
                style = MaterialTheme.typography.bodySmall
            )
            if (qr.isNotBlank()) AsyncImage(model = qr, contentDescription = "USDT 收款码", modifier = Modifier.size(180.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(order.receiveAddress))
                        notice.value = "收款地址已复制"
                    },
                    content = copyLabel
                )
                // Disabled without a QR; the notice shows the text that downloadQr returns.
                OutlinedButton(enabled = qr.isNotBlank(), onClick = { notice.value = downloadQr(context, qr) }, content = qrLabel)
            }
            // Disabled once the admin has been notified or while that notice is being sent, and
            // the label then reads 已通知管理员.
            Button(enabled = !paid && !paying, onClick = onPaid, modifier = Modifier.fillMaxWidth()) {
                Text(if (paid) "已通知管理员" else "我已付款")
            }
        }
    }
}

/** 订单留言：往来消息与输入框。 */
@Composable
internal fun UsdtSupportBox(
    messages: List<UsdtSupportMessage>,
    text: MutableState<String>,
    sending: Boolean,
    label: @Composable () -> Unit,
    sendLabel: @Composable RowScope.() -> Unit,
    onSend: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only sender "user" is labeled 我; any other sender value is shown as 管理员.
        messages.forEach { m ->
            Text("${if (m.sender == "user") "我" else "管理员"}：${m.message}", style = MaterialTheme.typography.bodySmall)
        }
        // The field edits the caller's own state, so the caller's onSend reads the same text and
        // can clear it.
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = label)
        Button(enabled = !sending, onClick = onSend, content = sendLabel)
    }
}

/** 用系统下载管理器保存收款二维码，返回给用户的提示。 */
internal fun downloadQr(context: Context, url: String): String {
    // The request goes to the system DownloadManager with a title, a PNG MIME type and a
    // notification shown on completion.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("收款二维码")
        .setMimeType("image/png")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    // enqueue returns without waiting for the file, so this text only reports that the download
    // has started.
    return "二维码开始下载，完成后可在通知栏打开"
}
