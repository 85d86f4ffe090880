package com.dalrenia.forum

/** 重置密码的结果：服务端生成的临时密码。 */
data class AdminResetPasswordResult(
    val message: String? = null,
    val tempPassword: String = ""
)
