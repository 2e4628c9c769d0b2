// Stand-in for the Kakao SDK (not served here): only the members the app calls.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
