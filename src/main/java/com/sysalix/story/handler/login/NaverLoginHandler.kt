/*
 * Signs a user in with Naver and hands the account to the web service loaded in the given WebView.
 * Constructing the handler initializes the SDK, so login only works after construction. login
 * authenticates, then asks for the profile, form-encodes its id and email, posts them to the
 * service's SNS login callback URL and finally logs the SDK out. Failures at either step are only
 * logged under the naverLogin tag and post nothing.
 */
package com.sysalix.story.handler.login

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.NidOAuthLogin
import com.navercorp.nid.NidProfileCallback
import com.navercorp.nid.NidProfileResponse
import com.navercorp.nid.OAuthLoginCallback
import com.sysalix.story.R
import java.net.URLEncoder

class NaverLoginHandler(context: Activity, webview:WebView) {

    private val TAG = "naverLogin"
    private val activity:Activity = context
    private val mainWebView = webview

    init {
        // Runs once per handler; the client id, secret and app name come from string resources.
        NaverIdLoginSDK.initialize(
            activity,
            activity.getString(R.string.naver_client_id),
            activity.getString(R.string.naver_client_secret),
            activity.getString(R.string.app_name)
        )
    }

    fun login(){
        NaverIdLoginSDK.authenticate(activity, object : OAuthLoginCallback {
            override fun onSuccess() {
                // 로그인 성공시 프로필 요청
                NidOAuthLogin().callProfileApi(object : NidProfileCallback<NidProfileResponse> {
                    override fun onSuccess(result: NidProfileResponse) {
                        val profile = result.profile
                        val params = "social_id=${profile?.id}&regi_gubun=naver&social_email=${URLEncoder.encode(profile?.email ?: "", "UTF-8")}"
                        Log.d(TAG, "profile:onSuccess:${params}")
                        mainWebView?.postUrl(
                            activity.getString(R.string.web_service_domain)+activity.getString(R.string.web_sns_login_callback_url),
                            params.toByteArray()
                        )
                        logout()
                    }

                    override fun onFailure(httpStatus: Int, message: String) {
                        Log.w(TAG, "profile:onFailure:${httpStatus} ${message}")
                    }

                    override fun onError(errorCode: Int, message: String) {
                        onFailure(errorCode, message)
                    }
                })
            }

            override fun onFailure(httpStatus: Int, message: String) {
                Log.w(TAG, "authenticate:onFailure:${httpStatus} ${message}")
            }

            override fun onError(errorCode: Int, message: String) {
                onFailure(errorCode, message)
            }
        })
    }

    fun logout(){
        NaverIdLoginSDK.logout()
    }

}
