/*
 * Sits in com.facebook.login, the package of the LoginClient it names without import; the !!
 * throws when the started intent carries no request bundle.
 */
package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken

/** What Facebook's login screen hands back for the login [started]: its request, granted [token]. */
fun facebookLoginResult(started: Intent, token: AccessToken): Intent {
    val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")
    return Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
}
