/*
 * Signs the user in with Apple through Firebase's provider flow, then hands the Apple account id
 * and email to the page in the WebView. It sends them as a form body POSTed to the service's
 * social-login callback URL. Right after the POST it signs out of Firebase, so the app keeps no
 * Firebase user and the web side owns the session from then on. If Firebase already holds a
 * pending sign-in result, login only logs how it ends and starts no new flow.
 */
package com.sysalix.story.handler.login

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.sysalix.story.R
import java.net.URLEncoder

class AppleLoginHandler(context: Activity, webview:WebView) {

    private val TAG = "appleLogin"
    private val activity:Activity = context
    private val mainWebView = webview

    private val mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    fun login(){
        val pending = mAuth.pendingAuthResult
        if (pending != null) {
            pending.addOnSuccessListener {
                Log.d(TAG, "checkPending:onSuccess:${it}")
            }.addOnFailureListener {
                Log.w(TAG, "checkPending:onFailure", it)
            }
        } else {
            Log.d(TAG, "pending: null")
            // The provider id "apple.com" selects Apple in Firebase, and the scopes ask Apple to
            // share the email and name.
            val provider = OAuthProvider.newBuilder("apple.com")
            provider.addCustomParameter("locale", "kr")
            provider.setScopes(mutableListOf("email", "name"))

            mAuth
                .startActivityForSignInWithProvider(activity, provider.build())
                .addOnSuccessListener {
                    val profile = it.additionalUserInfo!!.profile
                    if (profile != null) {
                        val myAppleUserId = profile["sub"]
                        val myAppleUserEmail = profile["email"]
                        val params = "social_id=${myAppleUserId}&regi_gubun=apple&social_email=${URLEncoder.encode(myAppleUserEmail?.toString() ?: "", "UTF-8")}"
                        Log.d(TAG, "activitySignIn:onSuccess:${params}")
                        mainWebView?.postUrl(
                            activity.getString(R.string.web_service_domain)+activity.getString(R.string.web_sns_login_callback_url),
                            params.toByteArray()
                        )
                        // The POST is already queued on the WebView, so ending the Firebase
                        // session here does not cancel it.
                        logout()
                    }
                }.addOnFailureListener {
                    Log.w(TAG, "activitySignIn:onFailure", it)
                }
        }
    }

    fun logout(){
        mAuth?.signOut()
    }

}
