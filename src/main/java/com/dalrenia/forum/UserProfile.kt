package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

/** 用户资料：论坛资料页、登录后的本地缓存与订单后台的用户列表共用。 */
data class UserProfile(
    @SerializedName("uid") val userId: String,
    val username: String = "",
    @SerializedName("group_name") val groupName: String? = null,
    val credits: Int = 0,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("is_enabled") val isEnabled: Boolean = true,
    @SerializedName("is_vip") val isVip: Boolean = false
)

data class UserProfileResponse(val code: Int, val message: String? = null, val data: UserProfile? = null)
