/*
 * Forum server stand-in (see ForumServer.kt): VIP purchase and credit recharge. Pay ways 1-3 are
 * manual (pay by QR code, then submit the account and transaction number: the order stays pending
 * until an admin acts), way 4 pays VIP with credits at once, way 5 is a USDT order whose amount
 * comes from the price and the USDT rate; the user's 我已付款 only marks it for the admin's review.
 */
package forumstub

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

/** Credits per yuan, for paying VIP with credits and for buying credits. */
const val CREDIT_RATE = 10.0
const val RECHARGE_MIN_CREDITS = 10
/** The least a USDT order may be worth, in yuan. */
const val USDT_MIN_CNY = 68.0
/** Yuan per USDT. */
const val USDT_RATE = 7.2
const val USDT_ADDRESS = "TQ7xWm4Rz9Bv2Lk8Hn3Yc6Pd5Fs1Ga0JeU"

/**
 * A manual VIP order or credit recharge (pay way 1-3), or a VIP bought with credits (way 4).
 * Status 0 待审核 until an admin acts (1 done, 2 refused); a credits payment is done at once.
 */
class ManualOrder(
    val id: Int,
    val uid: Int,
    val purpose: String,
    val planId: Int = 0,
    val credits: Int = 0,
    val amount: Double,
    val way: String,
    val payAccount: String = "",
    val transactionNo: String = "",
    var status: Int = 0,
    val createdAt: Long = ForumState.now()
)

fun ForumServer.vipRoutes() {
    fun ways(call: Call, credits: Boolean): List<Map<String, Any>> = listOfNotNull(
        mapOf("id" to 1, "name" to "微信支付", "qr" to call.baseUrl + "static/img/qr_wechat.png", "instant" to false),
        mapOf("id" to 2, "name" to "支付宝", "qr" to call.baseUrl + "static/img/qr_alipay.png", "instant" to false),
        mapOf("id" to 3, "name" to "人工客服", "qr" to call.baseUrl + "static/img/qr_service.png", "instant" to false),
        if (credits) mapOf("id" to 4, "name" to "C币支付", "qr" to "", "instant" to true) else null,
        mapOf("id" to 5, "name" to "USDT（TRC20）", "qr" to call.baseUrl + "static/img/qr_usdt.png", "instant" to false)
    )

    fun manualWay(id: Int?): String = when (id) {
        1 -> "微信支付"
        2 -> "支付宝"
        3 -> "人工客服"
        else -> throw Refusal(1, "请选择支付方式")
    }

    fun statusText(order: ManualOrder) = when (order.status) {
        0 -> "待审核"
        1 -> if (order.purpose == "vip") "已开通" else "已到账"
        else -> "已拒绝"
    }

    fun plan(id: Int?) = state.plans.find { it.id == id } ?: throw Refusal(1, "套餐不存在")

    /** An unpaid USDT order past its time is expired. */
    fun expireIfDue(order: ForumState.UsdtOrder) {
        if (order.status == "pending" && order.paidAt == 0L && ForumState.now() > order.expiresAt) order.status = "expired"
    }

    fun usdtOrderOf(call: Call): ForumState.UsdtOrder {
        val me = call.requireUser()
        val id = call.int("order_id")
        return state.usdtOrders.find { it.uid == me.uid && (it.id == id || it.orderNo == call.param("order_no")) }
            ?: throw Refusal(1, "订单不存在")
    }

    get("/api/vip/info") { call ->
        val me = call.requireUser()
        ok(
            mapOf(
                "title" to "VIP 会员",
                "info" to if (me.isVip) "你已是 VIP，续费从到期日起顺延。" else "开通 VIP，浏览不限次数。",
                "rules" to state.plans.map {
                    mapOf("id" to it.id, "name" to it.name, "groupid" to it.groupid, "price" to it.price, "days" to it.days, "description" to it.description, "reward" to it.reward)
                },
                "ways" to ways(call, credits = true),
                "credit_name" to "C币",
                "credit_balance" to me.credits,
                "credit_rate" to CREDIT_RATE,
                "benefits" to "VIP 期间查看主题不限次数，并显示会员标识。",
                "benefit_rows" to listOf(listOf("权益", "注册会员", "VIP"), listOf("每日查看主题", "有限", "不限"), listOf("会员标识", "无", "有"))
            )
        )
    }

    post("/api/vip/order") { call ->
        val me = call.requireUser()
        val plan = plan(call.int("plan_id"))
        val way = manualWay(call.int("pay_way_id"))
        val account = call.param("pay_account").orEmpty().trim()
        val transactionNo = call.param("transaction_no").orEmpty().trim()
        if (account.isEmpty() || transactionNo.isEmpty()) return@post fail("请填写付款账号和交易单号")
        val order = ManualOrder(state.newId(), me.uid, "vip", planId = plan.id, amount = plan.price.toDouble(), way = way, payAccount = account, transactionNo = transactionNo)
        state.manualOrders += order
        ok(mapOf("order_id" to order.id, "instant" to false), "订单已提交，管理员审核后开通")
    }

    post("/api/vip/pay_credits") { call ->
        val me = call.requireUser()
        val plan = plan(call.int("plan_id"))
        val cost = (plan.price * CREDIT_RATE).toInt()
        if (me.credits < cost) return@post fail("C币不足：需要 $cost，当前 ${me.credits}")
        me.credits -= cost
        state.grantVip(me, plan.days)
        val order = ManualOrder(state.newId(), me.uid, "vip", planId = plan.id, amount = plan.price.toDouble(), way = "C币支付", status = 1)
        state.manualOrders += order
        ok(mapOf("order_id" to order.id, "instant" to true), "VIP 已开通：${plan.name}，扣除 $cost C币")
    }

    get("/api/vip/orders") { call ->
        val me = call.requireUser()
        ok(mapOf("list" to state.manualOrders.filter { it.uid == me.uid && it.purpose == "vip" }.sortedByDescending { it.id }.map {
            mapOf("id" to it.id, "plan_name" to (state.plans.find { p -> p.id == it.planId }?.name ?: "VIP"), "amount" to it.amount.toInt(),
                "way" to it.way, "status" to it.status, "status_text" to statusText(it), "time" to it.createdAt / 1000)
        }))
    }

    post("/api/usdt/order") { call ->
        val me = call.requireUser()
        val id = call.int("id")
        val (planId, credits, cny) = when (call.param("type")) {
            "vip" -> plan(id).let { Triple(it.id, 0, it.price.toDouble()) }
            "credit" -> {
                val credits = id ?: 0
                if (credits < RECHARGE_MIN_CREDITS) return@post fail("最低充值 $RECHARGE_MIN_CREDITS C币")
                Triple(0, credits, credits / CREDIT_RATE)
            }
            else -> return@post fail("订单类型错误")
        }
        if (credits > 0 && cny < USDT_MIN_CNY) return@post fail("USDT 付款最低 ¥${USDT_MIN_CNY.toInt()}")
        val usdt = BigDecimal(cny / USDT_RATE).setScale(2, RoundingMode.HALF_UP).toPlainString()
        val orderId = state.newId()
        val orderNo = "U" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + orderId
        val order = ForumState.UsdtOrder(orderId, orderNo, me.uid, call.param("type")!!, planId, credits, cny, usdt, USDT_ADDRESS, USDT_RATE)
        state.usdtOrders += order
        ok(mapOf("order_id" to order.id, "order_no" to order.orderNo, "receive_address" to order.receiveAddress, "amount" to order.expectedUsdt,
            "currency" to "USDT", "network" to "TRC20", "expires_at" to order.expiresAt / 1000, "rate" to order.rate))
    }

    // The user's word that the transfer is made: the order waits for the admin's review.
    post("/api/usdt/paid") { call ->
        val order = usdtOrderOf(call)
        expireIfDue(order)
        if (order.status == "expired") return@post fail("订单已过期，请重新创建")
        if (order.status != "pending") return@post fail("订单已处理")
        if (order.paidAt == 0L) order.paidAt = ForumState.now()
        ok(message = "已通知管理员核对到账，请耐心等待")
    }

    get("/api/usdt/messages") { call ->
        ok(mapOf("list" to messagesJson(usdtOrderOf(call))))
    }

    post("/api/usdt/messages") { call ->
        val order = usdtOrderOf(call)
        val text = call.param("message").orEmpty().trim()
        if (text.isEmpty()) return@post fail("请输入留言内容")
        order.messages += ForumState.OrderMessage("user", text)
        ok(message = "已发送给管理员")
    }

    get("/api/usdt/orders") { call ->
        val me = call.requireUser()
        ok(mapOf("list" to state.usdtOrders.filter { it.uid == me.uid }.sortedByDescending { it.id }.map {
            expireIfDue(it)
            val title = if (it.purpose == "vip") state.plans.find { p -> p.id == it.planId }?.name ?: "VIP" else "${it.creditAmount} C币"
            mapOf("order_no" to it.orderNo, "purpose" to it.purpose, "title" to title, "expected_usdt" to it.expectedUsdt,
                "receive_address" to it.receiveAddress, "status" to it.status, "expires_at" to it.expiresAt / 1000)
        }))
    }

    get("/api/credit/recharge") { call ->
        call.requireUser()
        ok(mapOf("credit_name" to "C币", "rate" to CREDIT_RATE, "min" to RECHARGE_MIN_CREDITS, "min_cny" to USDT_MIN_CNY, "ways" to ways(call, credits = false)))
    }

    post("/api/credit/recharge") { call ->
        val me = call.requireUser()
        val credits = call.int("credits") ?: 0
        if (credits < RECHARGE_MIN_CREDITS) return@post fail("最低充值 $RECHARGE_MIN_CREDITS C币")
        val way = manualWay(call.int("pay_way_id"))
        val account = call.param("account").orEmpty().trim()
        val transactionNo = call.param("transaction_no").orEmpty().trim()
        if (account.isEmpty() || transactionNo.isEmpty()) return@post fail("请填写付款账号和交易单号")
        val order = ManualOrder(state.newId(), me.uid, "credit", credits = credits, amount = credits / CREDIT_RATE, way = way, payAccount = account, transactionNo = transactionNo)
        state.manualOrders += order
        ok(mapOf("order_id" to order.id, "amount" to order.amount), "充值订单已提交，管理员审核后到账")
    }

    get("/api/credit/recharge/orders") { call ->
        val me = call.requireUser()
        ok(mapOf("list" to state.manualOrders.filter { it.uid == me.uid && it.purpose == "credit" }.sortedByDescending { it.id }.map {
            mapOf("id" to it.id, "credits" to it.credits, "amount" to it.amount, "way" to it.way, "status" to it.status,
                "status_text" to statusText(it), "time" to it.createdAt / 1000)
        }))
    }
}

/** An order's messages as UsdtSupportMessage reads them; times in seconds. */
fun messagesJson(order: ForumState.UsdtOrder) =
    order.messages.map { mapOf("sender" to it.sender, "message" to it.message, "dateline" to it.dateline / 1000) }
