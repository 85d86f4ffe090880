/*
 * Holds the types for a private conversation's messages, plus a tolerant parser for the
 * send-message reply that accepts text that is not JSON.
 */
package com.dalrenia.forum

import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Response

/** 私信会话里的一条消息。uid 是发送者，dateline 为秒。 */
data class PrivateChatItem(
    val pmid: String,
    val uid: String,
    val username: String? = null,
    val message: String? = null,
    val dateline: Long? = null
)

/** 会话编号与消息（按时间先后）；打开会话的接口只给 plid。 */
data class PrivateChatData(val plid: String? = null, val list: List<PrivateChatItem>? = null)

data class PrivateChatResponse(val code: Int, val message: String? = null, val data: PrivateChatData? = null)

/**
 * 发送私信的返回按原文解析：服务器出错时可能给出 HTML 页面或数据库报错而不是 JSON，
 * 这时 code 取 HTTP 状态（200 时为 -1），message 为原文，交给 friendlyPrivateMessageError 转成提示。
 */
fun parsePrivateMessageResponse(response: Response<ResponseBody>): CodeResponse {
    /**
     * Reads the body on success or the error body otherwise; when neither exists, text is empty.
     */
    val text = (response.body() ?: response.errorBody())?.string().orEmpty()
    val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
    val code = json?.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
    /**
     * For example, HTTP 502 with an HTML page gives code 502 with the page as message; HTTP 200
     * with plain error text gives code -1; an empty 500 gives "HTTP 500".
     */
    if (json == null || code == null) {
        return CodeResponse(if (response.code() == 200) -1 else response.code(), text.ifBlank { "HTTP ${response.code()}" })
    }
    val message = json.get("message")?.takeIf { it.isJsonPrimitive }?.asString
    return CodeResponse(code, message)
}
