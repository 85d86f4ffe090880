/*
 * Author identity: uid and username, plus a nullable avatar and group name.
 */
package com.dalrenia.forum

data class Author(val uid: String, val username: String, val avatar: String?, val group_name: String? = null)
