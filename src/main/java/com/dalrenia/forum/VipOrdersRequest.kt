/*
 * Fetches USDT VIP orders, and exceptions from the call are captured in the returned Result.
 */
package com.dalrenia.forum

suspend fun vipOrdersRequest(): Result<AdminUsdtVipOrdersResponse> = runCatching {
  ApiClient.api.getAdminUsdtVipOrders()
}
