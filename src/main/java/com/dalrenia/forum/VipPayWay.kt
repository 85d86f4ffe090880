/*
 * Describes one payment option by id and name, with default values for qr and instant.
 */
package com.dalrenia.forum

data class VipPayWay(val id: Int, val name: String, val qr: String = "", val instant: Boolean = false)
