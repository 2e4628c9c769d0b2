/*
 * Drives Facebook login through a LoginButton and exchanges the resulting Facebook access token
 * for a Firebase sign-in. Once Firebase succeeds, the Facebook user id and the email are POSTed to
 * the web page's social-login callback. Both sessions are then signed out, so each login starts
 * fresh. The Facebook SDK delivers results only when the hosting activity passes its activity
 * results to the manager from getCallbackManager, so without that the registered callback never
 * runs.
 */
package com.sysalix.story.handler.login

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sysalix.story.R
import java.net.URLEncoder

class FacebookLoginHandler(context: Activity, webview:WebView, btn: LoginButton) {

    private val TAG = "facebookLogin"
    private val activity:Activity = context
    private val mainWebView = webview
    private val loginButton: LoginButton? = btn

    private val mCallbackManager: CallbackManager?
    private val loginManager:LoginManager?
    private val mAuth: FirebaseAuth?

    init {
        // These read permissions apply to logins started from this button, and "email" is what
        // lets Firebase fill in the user's email.
        loginButton?.setReadPermissions("email", "public_profile")
        mAuth= FirebaseAuth.getInstance()

        // Initialize Facebook Login button
        loginManager = LoginManager.getInstance()
        mCallbackManager = CallbackManager.Factory.create()
        // The callback is registered on the shared LoginManager instance, which the button uses,
        // so results of button logins reach it.
        loginManager?.registerCallback(mCallbackManager, object :
            FacebookCallback<LoginResult?> {
            override fun onSuccess(loginResult: LoginResult?) {
                Log.d(TAG, "onSuccess")
                // A successful Facebook login goes straight into the Firebase credential exchange.
                handleFacebookAccessToken(loginResult!!.accessToken)
            }

            override fun onCancel() {
                Log.d(TAG, "onCancel")
            }

            override fun onError(exception: FacebookException) {
                Log.d(TAG, "onError", exception)
            }
        })
    }

    fun getCallbackManager():CallbackManager?{
        return mCallbackManager;
    }

    /**
     * Login is started by simulating a tap, so the button's permissions and the registered
     * callback are used.
     */
    fun login(){
        loginButton!!.performClick()
    }

    /**
     * Clears both Firebase and the Facebook SDK login, so a later login asks Facebook again.
     */
    fun FacebookSignOut():Unit {
        mAuth?.signOut()
        LoginManager.getInstance().logOut()
    }

    /**
     * The Facebook token becomes a Firebase credential. The listener is bound to the activity, so
     * it is dropped if the activity stops before sign-in completes. social_id comes from the
     * Facebook token, not the Firebase uid, while the email comes from the Firebase user.
     */
    fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "START")
        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(
            activity
        ) { task ->
            if (task.isSuccessful) {
                var user: FirebaseUser? = mAuth?.currentUser

                if (user != null) {
                    val userId = token.userId
                    val userEmail = user.email
                    Log.d(TAG, "social_id:${userId} regi_gubun:facebook social_email:${userEmail}")
                    val params = "social_id=${userId}&regi_gubun=facebook&social_email=${URLEncoder.encode(userEmail ?: "", "UTF-8")}"
                    mainWebView?.postUrl(
                        activity.getString(R.string.web_service_domain)+activity.getString(R.string.web_sns_login_callback_url),
                        params.toByteArray()
                    )
                    FacebookSignOut()
                }
            } else {
                // A failed Firebase exchange also clears the Facebook login, so no half-finished
                // state remains.
                FacebookSignOut()
            }
        }
    }

}
