// Stand-in for Naver's login SDK (not served here): only the members the app calls. A sign-in
// service, so it signs nobody in (the app's failure path runs) until a test gives it an account.
package com.navercorp.nid

import android.content.Context

object NaverIdLoginSDK {
    /** The account that a sign-in yields; only a test sets it. */
    var testAccount: NidProfile? = null

    internal var signedIn: NidProfile? = null
    private var clientId: String? = null

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        this.clientId = clientId
    }

    /**
     * Answers at once and never calls onError, where Naver's SDK first opens its login screen.
     */
    fun authenticate(context: Context, launcher: OAuthLoginCallback) {
        val account = testAccount
        if (clientId == null || account == null) {
            launcher.onFailure(401, "no Naver account")
        } else {
            signedIn = account
            launcher.onSuccess()
        }
    }

    fun logout() {
        signedIn = null
    }
}

class NidOAuthLogin {
    /**
     * Reads the profile from memory, where Naver's SDK fetches it over the network.
     */
    fun callProfileApi(callback: NidProfileCallback<NidProfileResponse>) {
        val profile = NaverIdLoginSDK.signedIn
        if (profile == null) callback.onFailure(401, "not signed in") else callback.onSuccess(NidProfileResponse(profile))
    }
}

interface OAuthLoginCallback {
    fun onSuccess()
    fun onFailure(httpStatus: Int, message: String)
    fun onError(errorCode: Int, message: String)
}

interface NidProfileCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(httpStatus: Int, message: String)
    fun onError(errorCode: Int, message: String)
}

class NidProfileResponse(val profile: NidProfile?)

class NidProfile(val id: String?, val email: String?)
