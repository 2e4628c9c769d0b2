// Stand-in for Firebase Auth (not served here): only the members the app calls. A sign-in service,
// so it signs nobody in (the app's failure path runs) until a test gives it an account.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    /** The account that a sign-in yields; only a test sets it. */
    var testAccount: FirebaseUser? = null

    var currentUser: FirebaseUser? = null
        private set

    val pendingAuthResult: Task<AuthResult>? = null

    /**
     * Ignores the activity and opens no page, where Firebase Auth shows the provider's sign-in in
     * a browser tab.
     */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        signIn(provider.providerId)

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn(credential.provider)

    fun signOut() {
        currentUser = null
    }

    private fun signIn(providerId: String): Task<AuthResult> {
        val user = testAccount ?: return Tasks.forException(FirebaseAuthException("$providerId: no account"))
        currentUser = user
        return Tasks.forResult(AuthResult(AdditionalUserInfo(mapOf("sub" to user.uid, "email" to user.email))))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo(val profile: Map<String, Any?>?)

class AuthCredential(val provider: String, val accessToken: String)

class FirebaseAuthException(message: String) : Exception(message)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}

class OAuthProvider private constructor(val providerId: String) {
    class Builder(private val providerId: String) {
        /**
         * Both setters drop their argument, where Firebase Auth passes them on to the provider's
         * sign-in.
         */
        fun addCustomParameter(key: String, value: String) = this

        fun setScopes(scopes: List<String>) = this

        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
