/*
 * Describes one plan by id, name, groupid and price, with defaults for days, description and
 * reward.
 */
package com.dalrenia.forum

data class VipPlan(
        val id: Int,
        val name: String,
        val groupid: Int,
        val price: Int,
        val days: Int = 0,
        val description: String = "",
        val reward: Int = 0
)
