/*
 * Process-wide post list cache: save stamps the time, isValid checks freshness, and clear resets
 * both.
 */
package com.dalrenia.forum

object PostCache {
    private var updateTime: Long = 0
    var posts: List<Post> = emptyList()

    // 缓存非空且未超过 10 分钟时有效
    fun isValid(): Boolean {
        // Example: saved at time t, valid through t+599,999 ms.
        return posts.isNotEmpty() && System.currentTimeMillis() - updateTime < 600_000
    }

    fun save(data: List<Post>) {
        posts = data
        updateTime = System.currentTimeMillis()
    }

    fun clear() {
        posts = emptyList()
        updateTime = 0
    }
}
