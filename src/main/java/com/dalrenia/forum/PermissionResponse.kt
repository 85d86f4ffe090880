package com.dalrenia.forum

// 权限检查响应数据类
data class PermissionResponse(
    val code: Int,
    val message: String?,
    val data: PermissionData?
)
