/*
 * Holds a numeric code plus an optional message and submit data, both null when omitted.
 */
package com.dalrenia.forum

data class VipOrderSubmitResponse(val code: Int, val message: String?=null, val data: VipOrderSubmitData?=null)
