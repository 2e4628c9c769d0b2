// Stand-in for the Kakao SDK (not served here): only the members the app calls.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    lateinit var appKey: String
        private set

    /**
     * Ignores the context, which the Kakao SDK keeps and reads app details from.
     */
    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
