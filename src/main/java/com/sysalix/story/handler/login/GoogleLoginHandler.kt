/*
 * Sets up Google Sign-In to request an ID token for the web client id plus the email, and manages
 * signing in and out alongside Firebase. Login only launches the Google sign-in screen; its result
 * comes back to the activity's onActivityResult under request code 9999.
 */
package com.sysalix.story.handler.login

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.sysalix.story.R

class GoogleLoginHandler(context: Activity) {

    private val TAG = "googleLogin"
    private val activity:Activity = context

    private val mGoogleSignInClient:GoogleSignInClient
    private val mAuth: FirebaseAuth

    init {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
        mAuth= FirebaseAuth.getInstance()
    }

    fun login(){
        val signInIntent: Intent = mGoogleSignInClient.getSignInIntent()
        // The host activity must match request code 9999 to pick out this result from other
        // activity results.
        activity?.startActivityForResult(signInIntent, 9999)
    }

    fun logout()
    {
        // Signing out of both Firebase and the Google client clears the chosen account, so the
        // next login shows the sign-in screen again.
        mAuth?.signOut()
        mGoogleSignInClient.signOut().addOnCompleteListener(activity, OnCompleteListener { })
    }

}
