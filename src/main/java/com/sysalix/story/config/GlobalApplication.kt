/*
 * Initializes the Kakao SDK once per process with the app key from resources, then logs this app's
 * key hash for debugging.
 */
package com.sysalix.story.config

import android.app.Application
import android.util.Log
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.util.Utility
import com.sysalix.story.R

class GlobalApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        KakaoSdk.init(this, getString(R.string.kakao_native_app_key))
        val keyHash = Utility.getKeyHash(this)
        Log.d("Hash", keyHash)
    }
}
