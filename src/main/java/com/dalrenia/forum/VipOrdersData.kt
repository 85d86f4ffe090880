/*
 * Wraps a list of VipOrder entries, which is empty when none is given.
 */
package com.dalrenia.forum

data class VipOrdersData(val list: List<VipOrder> = emptyList())
