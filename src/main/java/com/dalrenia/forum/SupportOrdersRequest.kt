/*
 * Fetches USDT support orders into the same response type used for VIP orders, wrapped in a
 * Result.
 */
package com.dalrenia.forum

suspend fun supportOrdersRequest(): Result<AdminUsdtVipOrdersResponse> = runCatching {
  ApiClient.api.getAdminUsdtSupportOrders()
}
