/*
 * One day of app counts; SerializedName maps the snake_case JSON keys onto these camelCase fields,
 * with zero or empty defaults.
 */
package com.dalrenia.forum

import com.google.gson.annotations.SerializedName

data class AppAnalyticsDay(
    val date: String = "",
    @SerializedName("app_opens") val appOpens: Int = 0,
    @SerializedName("new_registrations") val newRegistrations: Int = 0,
    @SerializedName("referral_registrations") val referralRegistrations: Int = 0
)
