/*
 * Gson models for the home page, home ads, search results and content versions. Every data field
 * is nullable, so callers must handle null for each list and block.
 */
package com.dalrenia.forum

/** 首页数据：公告、轮播、广告、热门主题与最新主题。 */
data class HomeData(
    val announcement: Announcement? = null,
    val banner: List<Banner>? = null,
    val ads: List<HomeAd>? = null,
    val hot: List<Post>? = null,
    val new: List<Post>? = null
)

/** 首页广告图；link 里带 tid= 时点开对应主题。 */
data class HomeAd(
    val id: String? = null,
    val image: String? = null,
    val link: String? = null
)

/** 首页接口的返回（getHomeIndex 读 message，getHome 读 msg）。 */
data class HomeResponse(
    val code: Int,
    val message: String? = null,
    val msg: String? = null,
    val data: HomeData? = null
)

/** 搜索结果与当天的搜索次数。 */
data class SearchResponse(
    val code: Int,
    val message: String? = null,
    val data: List<Post>? = null,
    val quota: DailyQuota? = null
)

/** 首页或某个板块的内容版本号，内容有变化时服务器换一个新值。 */
data class ContentVersionResponse(
    val code: Int,
    val message: String? = null,
    val data: ContentVersion? = null
)

/**
 * A reply without version leaves it null, but ContentCache.saveHome and saveForum take a non-null
 * String, so callers must resolve it first.
 */
data class ContentVersion(val version: String? = null)
