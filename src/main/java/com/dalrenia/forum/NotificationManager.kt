/*
 * Posts a single order-status notification through the system notification service. On Android O
 * and later, the "admin_orders" channel is registered before each notify, because a notification
 * sent to an unregistered channel is not shown. The class name shadows
 * android.app.NotificationManager, so the platform type is written fully qualified.
 */
package com.dalrenia.forum

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/** 应用自己的系统通知。订单后台轮询时发现待支付订单状态有变，用它提醒管理员。 */
class NotificationManager {
    fun notifyOrderStatusChanged(context: Context) {
        val manager = context.getSystemService(android.app.NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "订单提醒", android.app.NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("订单状态已更新")
            .setContentText("有待支付的订单状态发生了变化，请到订单后台查看。")
            .setAutoCancel(true)
            .build()
        // The fixed id makes each new alert replace the previous one instead of stacking.
        manager.notify(ORDER_NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "admin_orders"
        const val ORDER_NOTIFICATION_ID = 1801
    }
}
