/*
 * Runs Kakao login from a button and passes the Kakao member id and email to the page in the
 * WebView. The click listener set in init picks KakaoTalk app login when it is available and
 * otherwise Kakao account login, and both report to the same callback. On a token, the callback
 * fetches the user profile, POSTs social_id, regi_gubun and the URL-encoded email to the
 * social-login callback URL, then logs out of the SDK so its tokens are deleted.
 */
package com.sysalix.story.handler.login

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import android.widget.Button
import com.kakao.sdk.auth.LoginClient
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.common.model.AuthErrorCause
import com.kakao.sdk.user.UserApiClient
import com.sysalix.story.R
import java.net.URLEncoder

class KakaoLoginHandler(context: Activity, webview:WebView, btn:Button) {

    private val TAG = "kakaoLogin"
    private val activity:Activity = context
    private val mainWebView = webview
    private val loginButton: Button? = btn

    /**
     * Errors are only logged by cause. A token triggers the profile request, and when both are
     * null nothing happens.
     */
    private val callback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
        // 로그인 요청 결과 콜백 처리
        if (error != null) {
            // A Throwable that is not an AuthError gives a null reason, so it falls through to the
            // final "other error" log.
            val reason = (error as? AuthError)?.reason
            if (reason == AuthErrorCause.AccessDenied) {
                Log.d(TAG, "접근이 거부 됨(동의 취소)")
            } else if (reason == AuthErrorCause.InvalidClient) {
                Log.d(TAG, "유효하지 않은 앱")
            } else if (reason == AuthErrorCause.InvalidGrant) {
                Log.d(TAG, "인증 수단이 유효하지 않아 인증할 수 없는 상태")
            } else if (reason == AuthErrorCause.InvalidRequest) {
                Log.d(TAG, "요청 파라미터 오류")
            } else if (reason == AuthErrorCause.InvalidScope) {
                Log.d(TAG, "유효하지 않은 scope ID")
            } else if (reason == AuthErrorCause.Misconfigured) {
                Log.d(TAG, "설정이 올바르지 않음(android key hash)")
            } else if (reason == AuthErrorCause.ServerError) {
                Log.d(TAG, "서버 내부 에러")
            } else if (reason == AuthErrorCause.Unauthorized) {
                Log.d(TAG, "앱이 요청 권한이 없음")
            } else {
                Log.d(TAG, "기타 에러")
            }
        } else if (token != null) {
            Log.d(TAG, "로그인에 성공하였습니다.")
            // 사용자 정보 요청 (기본)
            UserApiClient.instance.me { user, error ->
                if (error != null) {
                    Log.d(TAG, "사용자 정보 요청 실패", error)
                } else if (user != null) {
                    Log.d(TAG, "사용자 정보 요청 성공" +
                            "\n회원번호: ${user.id}" +
                            "\n이메일: ${user.kakaoAccount?.email}" +
                            "\n닉네임: ${user.kakaoAccount?.profile?.nickname}" +
                            "\n프로필사진: ${user.kakaoAccount?.profile?.thumbnailImageUrl}")

                    // 로그인 성공시 로그인 정보 웹뷰에 전송후 로그아웃..
                    val params ="social_id=${user.id}&regi_gubun=kakao&social_email=${URLEncoder.encode(user.kakaoAccount?.email ?: "", "UTF-8")}"
                    // For member id 12345 with no email, the body is
                    // social_id=12345&regi_gubun=kakao&social_email= with an empty email value.
                    mainWebView?.postUrl(
                        activity.getString(R.string.web_service_domain)+activity.getString(R.string.web_sns_login_callback_url),
                        params.toByteArray()
                    )

                    // Logout runs right after queuing the POST, and the SDK deletes its token
                    // whether logout succeeds or fails, as both log lines state.
                    UserApiClient.instance.logout { error ->
                        if (error != null) {
                            Log.d(TAG, "로그아웃 실패. SDK에서 토큰 삭제됨", error)
                        } else {
                            Log.d(TAG, "로그아웃 성공. SDK에서 토큰 삭제됨")
                        }
                    }
                }
            }
        }
    }


    init {
        loginButton?.setOnClickListener{
            // 카카오톡 설치 확인
            if (LoginClient.instance.isKakaoTalkLoginAvailable(activity)) {
                // 카카오톡 로그인
                LoginClient.instance.loginWithKakaoTalk(activity, callback = callback)
            } else {
                // 카카오 계정 로그인
                LoginClient.instance.loginWithKakaoAccount(activity, callback = callback)
            }
        }
    }

    /**
     * Starts Kakao login through the same click handler, so the KakaoTalk-or-account choice stays
     * in one place.
     */
    fun login(){
        loginButton?.performClick()
    }
}
