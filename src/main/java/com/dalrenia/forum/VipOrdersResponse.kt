/*
 * Pairs a numeric code with an optional message and optional order data.
 */
package com.dalrenia.forum

data class VipOrdersResponse(val code: Int, val message: String?=null, val data: VipOrdersData?=null)
