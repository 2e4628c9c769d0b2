// Stand-in for the Kakao SDK (not served here): only the members the app calls.
package com.kakao.sdk.user

class UserApiClient {
    internal var signedIn: User? = null

    fun me(callback: (User?, Throwable?) -> Unit) {
        val user = signedIn
        if (user == null) callback(null, IllegalStateException("not logged in")) else callback(user, null)
    }

    /**
     * Never fails here, where the Kakao SDK's logout calls its server and can fail.
     */
    fun logout(callback: (Throwable?) -> Unit) {
        signedIn = null
        callback(null)
    }

    companion object {
        val instance by lazy { UserApiClient() }
    }
}

class User(val id: Long?, val kakaoAccount: Account?)

class Account(val email: String?, val profile: Profile?)

class Profile(val nickname: String?, val thumbnailImageUrl: String?)
