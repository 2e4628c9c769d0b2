package com.sysalix.story

import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.kakao.sdk.common.KakaoSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import android.view.View

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartInitialisesKakaoAndLogsKeyHash() {
        assertEquals(app.getString(R.string.kakao_native_app_key), KakaoSdk.appKey)
        assertTrue(ShadowLog.getLogsForTag("Hash").single().msg.isNotEmpty())
    }

    @Test
    fun mainScreenLoadsServiceWithBridgeAndEndsSplash() {
        val activity = launch()
        val web = shadowOf(activity.webView())
        assertEquals(app.getString(R.string.web_service_domain) + app.getString(R.string.web_main_url), web.lastLoadedUrl)
        assertTrue(activity.webView().settings.userAgentString.endsWith(" ANDROID_NEW_PACKAGE"))
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("mint") != null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_view).visibility)
    }
}
