/*
 * Drives each social login through the page bridge registered as mint and checks what is posted to
 * the web service's SNS callback. Sign-in results come either from activity results fed back with
 * receiveResult or from the testAccount each SDK entry exposes; with no account nothing is posted.
 * After every test the accounts are reset to null, so no sign-in carries into the next test.
 */
package com.sysalix.story

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.facebookLoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.kakao.sdk.auth.LoginClient as KakaoLoginClient
import com.kakao.sdk.user.Account
import com.kakao.sdk.user.Profile
import com.kakao.sdk.user.User
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.NidProfile
import com.sysalix.story.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val activity: MainActivity = launch()
    /**
     * The object the page reaches under the name mint; calling its methods acts like the page's
     * script.
     */
    private val mint = shadowOf(activity.webView()).getJavascriptInterface("mint") as MainActivity.WebAppInterface
    private val callback = "http://localhost:18309/member/sns_login_callback"

    /**
     * Idles the main looper first, so callbacks queued by the login flow have posted.
     */
    private fun posted(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.webView().recorded().lastPost
    }

    @After
    fun signNobodyIn() {
        FirebaseAuth.getInstance().testAccount = null
        KakaoLoginClient.instance.testAccount = null
        NaverIdLoginSDK.testAccount = null
    }

    @Test
    fun googleAccountFromSignInScreenIsPostedFailureIsNot() {
        mint.googleLogin()
        // googleLogin starts the sign-in screen for a result; the same intent is reused for both
        // answers.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9999, signIn.requestCode)
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))
        // A cancelled result with a failure status posts nothing.
        assertNull(posted())

        val account = GoogleSignInAccount.zaa("""{"id":"g-1","email":"g@gmail.com","expirationTime":"9999999999","obfuscatedIdentifier":"o","grantedScopes":[]}""")
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        // Only the email is encoded, so @ becomes %40.
        assertEquals("$callback?social_id=g-1&regi_gubun=google&social_email=g%40gmail.com", posted())
    }

    @Test
    fun appleAccountIsPostedThenSignedOut() {
        mint.appleLogin()
        assertNull(posted())
        FirebaseAuth.getInstance().testAccount = FirebaseUser("a-1", "a@icloud.com")
        mint.appleLogin()
        assertEquals("$callback?social_id=a-1&regi_gubun=apple&social_email=a%40icloud.com", posted())
        // Apple sign-in leaves Firebase signed out after posting.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun facebookLoginResultIsPostedWithFirebaseAccount() {
        mint.facebookLogin()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(64206, login.requestCode)
        val token = AccessToken("fb-token", "1234567890123456", "f-1", listOf("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val data = facebookLoginResult(login.intent, token)

        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data)
        // The Facebook result alone posts nothing while Firebase has no user.
        assertNull(posted())
        FirebaseAuth.getInstance().testAccount = FirebaseUser("firebase-uid", "f@facebook.com")
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data)
        // social_id is the Facebook token's user id, f-1, while the email comes from the Firebase
        // user.
        assertEquals("$callback?social_id=f-1&regi_gubun=facebook&social_email=f%40facebook.com", posted())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun kakaoAccountIsPostedThenLoggedOutErrorIsLogged() {
        mint.kakaoLogin()
        // With no Kakao account the login only logs the denial message.
        assertEquals("접근이 거부 됨(동의 취소)", ShadowLog.getLogsForTag("kakaoLogin").last().msg)
        assertNull(posted())
        KakaoLoginClient.instance.testAccount = User(42L, Account("k+1@kakao.com", Profile("카카오", null)))
        mint.kakaoLogin()
        // The plus sign in the email encodes as %2B.
        assertEquals("$callback?social_id=42&regi_gubun=kakao&social_email=k%2B1%40kakao.com", posted())
        KakaoLoginClient.instance.testAccount = User(43L, Account(null, null))
        mint.kakaoLogin()
        // An account without an email posts an empty social_email.
        assertEquals("$callback?social_id=43&regi_gubun=kakao&social_email=", posted())
        // Each Kakao login ends with a logout, which logs its success.
        assertEquals("로그아웃 성공. SDK에서 토큰 삭제됨", ShadowLog.getLogsForTag("kakaoLogin").last().msg)
    }

    @Test
    fun naverAccountIsPosted() {
        mint.naverLogin()
        // Without a Naver account nothing is posted.
        assertNull(posted())
        NaverIdLoginSDK.testAccount = NidProfile("n-1", "n@naver.com")
        mint.naverLogin()
        assertEquals("$callback?social_id=n-1&regi_gubun=naver&social_email=n%40naver.com", posted())
    }
}
