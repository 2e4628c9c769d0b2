/*
 * Declares the Mint API calls as Retrofit endpoints relative to MintClient's base URL: a GET of
 * the app version registered for an OS, and a form-encoded POST reporting a push token with its
 * group code.
 */
package com.sysalix.story.network.mint

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MintAPI {
    // 서버에 등록된 앱 버전 조회
    @GET("api/mint/version")
    fun getMintVersion(@Query("os") os: String): Call<MintResponse.GetMintVersionData?>

    // push 수신 업데이트
    @FormUrlEncoded
    @POST("api/mint/push_receive")
    fun pushReceiveUpdate(
        @Field("token") token: String,
        @Field("group_code") groupCode: String
    ): Call<MintResponse.PushReceiveUpdateData>
}
