package com.dalrenia.forum

import com.google.gson.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/** 论坛 JSON 接口。地址随 DomainManager.domain 变化，登录后每个请求带上 token 头。 */
object ApiClient {
    lateinit var api: ForumApiService
        private set

    fun init() {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val builder = request.newBuilder()
                // Requests are built against a placeholder host and sent to the domain in use now.
                val base = DomainManager.domain.toHttpUrlOrNull()
                if (base != null) {
                    builder.url(
                        request.url.newBuilder()
                            .scheme(base.scheme).host(base.host).port(base.port)
                            .encodedPath(base.encodedPath.trimEnd('/') + request.url.encodedPath)
                            .build()
                    )
                }
                val token = UserStore.token
                if (!token.isNullOrBlank() && request.header("token") == null) builder.header("token", token)
                chain.proceed(builder.build())
            }
            .build()
        api = Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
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

    // ---- threads: detail, replies, reports, deleting, editing, buying contact, posting ----
    @GET("api/thread")
    suspend fun getThread(@Query("tid") tid: String, @Query("page") page: Int = 1, @Query("pid") pid: String? = null): ThreadResponse

    @GET("api/thread/favorite")
    suspend fun getFavoriteStatus(@Query("tid") tid: String): FavoriteStatusResponse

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

    @GET("api/forum/permission")
    suspend fun getPostPermission(@Query("fid") fid: String): PermissionResponse

    @FormUrlEncoded
    @POST("api/thread/new")
    suspend fun newThread(@Field("fid") fid: String, @Field("subject") subject: String, @Field("message") message: String): BaseResponse


    // ---- people: profiles, follows, blocks, private messages, my content ----

    // ---- VIP purchase and credit recharge ----

    // ---- forum admin ----
}

/** 只关心 code 与 message 的接口返回。 */
data class CodeResponse(val code: Int, val message: String? = null, val data: JsonElement? = null)
