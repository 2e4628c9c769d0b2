// Stand-in for the Kakao SDK (not served here): only the members the app calls.
// A sign-in service, so it signs nobody in (access denied) until a test gives it an account.
package com.kakao.sdk.auth

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.common.model.AuthErrorCause
import com.kakao.sdk.user.User
import com.kakao.sdk.user.UserApiClient
import java.util.UUID

class LoginClient {
    /** The account that a sign-in yields; only a test sets it. */
    var testAccount: User? = null

    fun isKakaoTalkLoginAvailable(context: Context) =
        context.packageManager.getLaunchIntentForPackage("com.kakao.talk") != null

    /**
     * Calls back at once and opens neither KakaoTalk nor a browser, where the Kakao SDK answers
     * only after the user signs in.
     */
    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = login(callback)

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = login(callback)

    private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
        val account = testAccount ?: return callback(null, AuthError(AuthErrorCause.AccessDenied))
        UserApiClient.instance.signedIn = account
        callback(OAuthToken(UUID.randomUUID().toString()), null)
    }

    companion object {
        val instance by lazy { LoginClient() }
    }
}
