/*
 * Permission payload read through Gson, where the SerializedName annotations map snake_case keys
 * and nullable fields default when constructed directly.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class PermissionData(
    val allow: Boolean,                    // 是否允许发帖
    @SerializedName("allow_post")
    val allowPost: Boolean? = false,       // 是否允许发帖
    val groupid: Int,                      // 用户组ID
    @SerializedName("group_name")
    val groupName: String? = null,         // 用户组名称
    val credits: Int                       // 用户积分
)
