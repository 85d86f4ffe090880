/*
 * Builds the one Retrofit service the app uses and declares the forum endpoints it calls. init
 * must run before api is read. It sets up an OkHttp client whose interceptor moves each request
 * from a fixed placeholder host onto DomainManager.domain and adds the stored token. It also adds
 * a call adapter that posts each enqueued answer to the main thread. The domain and token are read
 * on every request, so changing either needs no new client. POST requests send form fields, except
 * adminTopicAction, which sends a JSON body.
 */
package com.dalrenia.forum

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** 论坛 JSON 接口。地址随 DomainManager.domain 变化，登录后每个请求带上 token 头。 */
object ApiClient {
    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException, and
     * calling init again swaps in a service built on a fresh client.
     */
    lateinit var api: ForumApiService
        private set

    /**
     * Each task goes through a new main-looper Handler, so it runs on the main thread in queue
     * order, later even when posted from the main thread itself.
     */
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    /**
     * Hands every answer back on the main thread, where the screens' state lives. Retrofit does
     * that itself only for calls that are not suspend functions.
     */
    val mainThreadAnswers = object : CallAdapter.Factory() {
        // Takes only return types whose raw type is Call and returns null for the rest, so
        // Retrofit moves on to its built-in adapters. For a suspend method Retrofit asks for an
        // adapter of a Call wrapping the declared type, which is how this factory reaches the
        // suspend methods below.
        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) != Call::class.java) return null
            // The decoded type is the Call's single type argument, with a wildcard reduced to its
            // upper bound, so Call<Foo> makes Gson decode Foo.
            val responseType = getParameterUpperBound(0, returnType as ParameterizedType)
            return object : CallAdapter<Any, Call<Any>> {
                override fun responseType(): Type = responseType
                override fun adapt(call: Call<Any>): Call<Any> = MainThreadCall(call)
            }
        }
    }

    /**
     * Kotlin delegation forwards every other Call member to the wrapped call, so execute still
     * answers on the calling thread, and cancel, isCanceled and request act on the real call.
     */
    private class MainThreadCall<T>(private val delegate: Call<T>) : Call<T> by delegate {
        /**
         * The inner callback runs on OkHttp's worker thread. Both outcomes are re-posted to the
         * main thread and reported with this wrapper as the call, so a callback that clones or
         * cancels it keeps working through the wrapper.
         */
        override fun enqueue(callback: Callback<T>) = delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) =
                mainThread.execute { callback.onResponse(this@MainThreadCall, response) }

            override fun onFailure(call: Call<T>, t: Throwable) =
                mainThread.execute { callback.onFailure(this@MainThreadCall, t) }
        })

        /**
         * Wrapping the clone keeps a retried copy answering on the main thread too.
         */
        override fun clone(): Call<T> = MainThreadCall(delegate.clone())
    }

    fun init() {
        // Connecting gives up after 15 seconds, and a read that waits more than 20 seconds for
        // data fails; write and whole-call limits stay at OkHttp's defaults.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val builder = request.newBuilder()
                // Requests are built against a placeholder host and sent to the domain in use now.
                val base = DomainManager.domain.toHttpUrlOrNull()
                // A blank or unparsable domain leaves the request on the placeholder host.
                // Otherwise the scheme, host and port come from the domain, and its path, with
                // trailing slashes trimmed, goes in front of the request path; the query is kept.
                // A domain path of /sub/ with request path /api/login gives /sub/api/login, and a
                // bare / trims to empty and gives /api/login.
                if (base != null) {
                    builder.url(
                        request.url.newBuilder()
                            .scheme(base.scheme).host(base.host).port(base.port)
                            .encodedPath(base.encodedPath.trimEnd('/') + request.url.encodedPath)
                            .build()
                    )
                }
                val token = UserStore.token
                // A token header already on the request wins. Only buyField sets one itself; when
                // it passes null, Retrofit leaves that header off and the stored token is added
                // here instead.
                if (!token.isNullOrBlank() && request.header("token") == null) builder.header("token", token)
                chain.proceed(builder.build())
            }
            .build()
        // The base URL only has to be valid and end in a slash, because the interceptor replaces
        // its scheme, host and port. The relative paths below resolve under it to /api/..., and
        // that path becomes the suffix joined to the domain path.
        api = Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addCallAdapterFactory(mainThreadAnswers)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ForumApiService::class.java)
    }
}

interface ForumApiService {
    // ---- start and sign-in ----
    @FormUrlEncoded
    @POST("api/app/launch")
    suspend fun reportAppLaunch(@Field("install_id") installId: String): CodeResponse

    @GET("api/app/update")
    suspend fun checkAppUpdate(@Query("version_code") versionCode: Int): AppUpdateResponse

    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): LoginResponse

    @GET("api/user/profile")
    suspend fun getUserProfile(@Query("uid") uid: String): UserProfileResponse

    @GET("api/user/blocks")
    suspend fun getBlockedUsers(): BlockUsersResponse

    // ---- browsing: home, search, latest, boards, a board's threads, view history ----
    @GET("api/home/index")
    suspend fun getHomeIndex(): HomeResponse

    @GET("api/home")
    suspend fun getHome(): HomeResponse

    /** type "home", or "forum" with its fid */
    @GET("api/content/version")
    suspend fun getContentVersion(@Query("type") type: String, @Query("fid") fid: String? = null): ContentVersionResponse

    @GET("api/search")
    suspend fun searchThreads(@Query("keyword") keyword: String): SearchResponse

    @GET("api/thread/latest")
    suspend fun getLatestThreads(@Query("page") page: Int, @Query("page_size") pageSize: Int): ForumThreadResponse

    @GET("api/forums")
    suspend fun getForums(): ForumListResponse

    /** sort: latest, hot or digest */
    @GET("api/forum/threads")
    suspend fun getForumThreads(@Query("fid") fid: String, @Query("page") page: Int, @Query("sort") sort: String = "latest"): ForumThreadResponse

    @GET("api/forum/post_permission")
    suspend fun getPostPermission(@Query("fid") fid: String): PostPermissionResponse

    @GET("api/user/view_history")
    suspend fun getViewHistory(@Query("page") page: Int): ViewHistoryResponse


    // ---- threads: detail, replies, reports, deleting, editing, buying contact, posting ----
    @GET("api/thread")
    suspend fun getThread(@Query("tid") tid: String, @Query("page") page: Int = 1, @Query("pid") pid: String? = null): ThreadResponse

    @GET("api/thread/favorite")
    suspend fun getFavoriteStatus(@Query("tid") tid: String): FavoriteStatusResponse

    /**
     * Same path as getFavoriteStatus but sent as POST with tid as a form field, and decoded into
     * the same status type.
     */
    @FormUrlEncoded
    @POST("api/thread/favorite")
    suspend fun toggleFavorite(@Field("tid") tid: String): FavoriteStatusResponse

    @FormUrlEncoded
    @POST("api/thread/like")
    suspend fun toggleLike(@Field("tid") tid: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/reply")
    suspend fun reply(@Field("tid") tid: String, @Field("message") message: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/report")
    suspend fun reportThread(@Field("tid") tid: String, @Field("reason") reason: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/delete")
    suspend fun deletePost(@Field("tid") tid: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/reply/delete")
    suspend fun deleteReply(@Field("tid") tid: String, @Field("pid") pid: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/edit")
    suspend fun editThread(@Field("tid") tid: String, @Field("message") message: String): BaseResponse

    @FormUrlEncoded
    @POST("api/thread/image/delete")
    suspend fun deleteThreadImage(@Field("tid") tid: String, @Field("image_url") imageUrl: String): CodeResponse

    @FormUrlEncoded
    @POST("api/thread/buy_field")
    suspend fun buyField(@Header("token") token: String?, @Field("tid") tid: String, @Field("optionid") optionid: Int): BuyFieldResponse

    /** The board's post permission as getPostPermission, with the group and credits it rests on. */
    @GET("api/forum/post_permission")
    suspend fun getPostPermissionDetail(@Query("fid") fid: String): PermissionResponse

    @FormUrlEncoded
    @POST("api/thread/new")
    suspend fun newThread(@Field("fid") fid: String, @Field("subject") subject: String, @Field("message") message: String): BaseResponse


    // ---- people: profiles, follows, blocks, private messages, my content ----
    @GET("api/user/follow")
    suspend fun getFollowStatus(@Query("uid") uid: String): FollowStatusResponse

    /**
     * The Boolean is sent as the text true or false; the answer uses the same type as
     * getFollowStatus.
     */
    @FormUrlEncoded
    @POST("api/user/follow")
    suspend fun followUser(@Field("uid") uid: String, @Field("follow") follow: Boolean): FollowStatusResponse

    @FormUrlEncoded
    @POST("api/user/block")
    suspend fun blockUser(@Field("uid") uid: String, @Field("block") block: Boolean): BlockUsersResponse

    @GET("api/user/posts")
    suspend fun getUserPosts(@Query("uid") uid: String, @Query("page") page: Int): UserPostListResponse

    @FormUrlEncoded
    @POST("api/pm/open")
    suspend fun openPrivateChat(@Field("touid") touid: String): PrivateChatResponse

    @GET("api/pm/detail")
    suspend fun getPrivateMessageDetail(@Query("plid") plid: String): PrivateChatResponse

    /** 原样返回，由 parsePrivateMessageResponse 解析（出错时服务器可能不返回 JSON）。 */
    @FormUrlEncoded
    @POST("api/pm/send")
    suspend fun sendPrivateMessage(@Field("touid") touid: String, @Field("message") message: String): Response<ResponseBody>

    @GET("api/my/threads")
    suspend fun getMyThreads(@Query("page") page: Int, @Query("uid") uid: String): MyThreadsResponse

    @GET("api/my/replies")
    suspend fun getMyReplies(@Query("page") page: Int, @Query("uid") uid: String): MyRepliesResponse

    // ---- VIP purchase and credit recharge ----
    @GET("api/vip/info")
    suspend fun getVipInfo(): VipInfoResponse

    @FormUrlEncoded
    @POST("api/vip/order")
    suspend fun submitVipOrder(
        @Field("plan_id") planId: Int,
        @Field("pay_way_id") payWayId: Int,
        @Field("pay_account") payAccount: String,
        @Field("transaction_no") transactionNo: String
    ): VipOrderSubmitResponse

    /**
     * Sends only the plan id, with no account or transaction number, and answers in the same type
     * as submitVipOrder.
     */
    @FormUrlEncoded
    @POST("api/vip/pay_credits")
    suspend fun payVipByCredits(@Field("plan_id") planId: Int): VipOrderSubmitResponse

    @GET("api/vip/orders")
    suspend fun getVipOrders(): VipOrdersResponse

    /** type "vip" with a plan id, or "credit" with the number of credits. */
    @FormUrlEncoded
    @POST("api/usdt/order")
    suspend fun createUsdtOrder(@Field("type") type: String, @Field("id") id: Int): UsdtOrderResponse

    @FormUrlEncoded
    @POST("api/usdt/paid")
    suspend fun notifyUsdtVipPaid(
        @Field("order_no") orderNo: String,
        @Field("order_id") orderId: Int,
        @Field("type") type: String
    ): CodeResponse

    @GET("api/usdt/messages")
    suspend fun getUsdtSupportMessages(
        @Query("order_no") orderNo: String,
        @Query("order_id") orderId: Int,
        @Query("type") type: String
    ): UsdtSupportMessagesResponse

    /**
     * Same path as getUsdtSupportMessages but sent as POST; the third field is named purpose here,
     * where the read sends type.
     */
    @FormUrlEncoded
    @POST("api/usdt/messages")
    suspend fun sendUsdtSupportMessage(
        @Field("order_no") orderNo: String,
        @Field("order_id") orderId: Int,
        @Field("purpose") purpose: String,
        @Field("message") message: String
    ): CodeResponse

    @GET("api/usdt/orders")
    suspend fun getUsdtOrders(): UsdtOrdersResponse

    @GET("api/credit/recharge")
    suspend fun getCreditRechargeInfo(): CreditRechargeInfoResponse

    /**
     * The payer's account goes in a field named account here, while submitVipOrder sends
     * pay_account.
     */
    @FormUrlEncoded
    @POST("api/credit/recharge")
    suspend fun submitCreditRecharge(
        @Field("credits") credits: Int,
        @Field("pay_way_id") payWayId: Int,
        @Field("account") account: String,
        @Field("transaction_no") transactionNo: String
    ): CreditRechargeSubmitResponse

    @GET("api/credit/recharge/orders")
    suspend fun getCreditRechargeOrders(): CreditRechargeOrdersResponse

    // ---- forum admin ----
    @GET("api/admin/stats")
    suspend fun getAdminStats(): AdminStatsResponse

    @GET("api/admin/reports")
    suspend fun getAdminReports(): AdminReportsResponse

    @FormUrlEncoded
    @POST("api/admin/reports/process")
    suspend fun processReport(@Field("report_id") reportId: Int, @Field("action") action: String): CodeResponse

    /**
     * The only request with a JSON body: Gson serialises the request object, so its property names
     * tid and action become the JSON keys.
     */
    @POST("api/admin/threads/action")
    suspend fun adminTopicAction(@Body request: AdminTopicActionRequest): CodeResponse

    @GET("api/admin/audits")
    suspend fun getAdminAudits(): AdminAuditsResponse

    @FormUrlEncoded
    @POST("api/admin/audits/process")
    suspend fun processAudit(@Field("type") type: String, @Field("id") id: Int, @Field("action") action: String): CodeResponse

    @GET("api/admin/usdt/vip-orders")
    suspend fun getAdminUsdtVipOrders(): AdminUsdtVipOrdersResponse

    /**
     * Answers in the same type as the VIP order list; refresh reads both through data.list into
     * separate states.
     */
    @GET("api/admin/usdt/support-orders")
    suspend fun getAdminUsdtSupportOrders(): AdminUsdtVipOrdersResponse

    /**
     * The admin screen's reopen path sends action reopen here and reloads the admin lists only
     * when code is 0.
     */
    @FormUrlEncoded
    @POST("api/admin/usdt/vip-orders/review")
    suspend fun reviewUsdtVipOrder(@Field("order_id") orderId: Int, @Field("action") action: String): CodeResponse

    @FormUrlEncoded
    @POST("api/admin/usdt/vip-orders/archive")
    suspend fun archiveUsdtVipOrder(@Field("id") id: Int): CodeResponse

    /**
     * The admin side addresses an order's messages by id alone, while the user side sends order
     * number, id and type; the admin reply field is content, not message.
     */
    @GET("api/admin/usdt/messages")
    suspend fun getAdminUsdtVipMessages(@Query("id") id: Int): UsdtSupportMessagesResponse

    @FormUrlEncoded
    @POST("api/admin/usdt/messages")
    suspend fun sendAdminUsdtVipMessage(@Field("id") id: Int, @Field("content") content: String): CodeResponse

    @GET("api/admin/app-analytics")
    suspend fun getAppAnalytics(): AppAnalyticsResponse

    @GET("api/admin/sensitive-words")
    suspend fun getSensitiveWords(): SensitiveWordsResponse

    @FormUrlEncoded
    @POST("api/admin/sensitive-words")
    suspend fun addSensitiveWord(@Field("word") word: String): CodeResponse

    /**
     * Deletes by id through a POST to its own path, while adding sends the word text.
     */
    @FormUrlEncoded
    @POST("api/admin/sensitive-words/delete")
    suspend fun removeSensitiveWord(@Field("id") id: Int): CodeResponse
}

/** 只关心 code 与 message 的接口返回。 */
data class CodeResponse(val code: Int, val message: String? = null, val data: JsonElement? = null)
