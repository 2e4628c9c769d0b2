/*
 * Checks MainActivity as launched through Host: app start, WebView setup, links passed in at
 * start, the version check against MintServer, the overlay permission prompt, pull to refresh and
 * back handling. The version tests wait with idleUntil because the Mint answer is posted to the
 * main looper after a network call; MintServer's argument is the version it reports.
 */
package com.sysalix.story

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.WebSettings
import androidx.browser.customtabs.CustomTabsIntent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kakao.sdk.common.KakaoSdk
import com.sysalix.story.host.MintServer
import com.sysalix.story.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainUrl = app.getString(R.string.web_service_domain) + app.getString(R.string.web_main_url)

    @Test
    fun appStartInitialisesKakaoAndLogsKeyHash() {
        // No activity is launched here, so both come from application start; exactly one Hash log
        // is expected.
        assertEquals(app.getString(R.string.kakao_native_app_key), KakaoSdk.appKey)
        assertTrue(ShadowLog.getLogsForTag("Hash").single().msg.isNotEmpty())
    }

    @Test
    fun mainScreenLoadsServiceWithBridgeAndEndsSplash() {
        val activity = launch()
        val web = shadowOf(activity.webView())
        assertEquals(mainUrl, web.lastLoadedUrl)
        assertTrue(activity.webView().settings.userAgentString.endsWith(" ANDROID_NEW_PACKAGE"))
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.webView().settings.mixedContentMode)
        // false means the app switched WebView debugging off explicitly; null would mean it never
        // called the switch.
        assertEquals(false, PostRecordingWebView.debugging)
        assertTrue(web.getJavascriptInterface("mint") is MainActivity.WebAppInterface)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_view).visibility)
    }

    @Test
    fun linkAtStartLoadsServiceUrlElseOpensCustomTab() {
        val inside = app.getString(R.string.web_service_domain) + "/board/7"
        // A link inside the service domain loads in the WebView instead of the main page.
        assertEquals(inside, shadowOf(launch(linkIntent(inside, null)).webView()).lastLoadedUrl)
        // Outside links, with no type or the maaltalk type, load the main page and open in a
        // custom tab.
        for (type in listOf(null, "maaltalk")) {
            val activity = launch(linkIntent("https://example.org/event", type))
            assertEquals(mainUrl, shadowOf(activity.webView()).lastLoadedUrl)
            val tab = shadowOf(activity).nextStartedActivity
            assertEquals("https://example.org/event", tab.dataString)
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        // An empty link falls back to the main page.
        assertEquals(mainUrl, shadowOf(launch(linkIntent("", null)).webView()).lastLoadedUrl)
    }

    @Test
    fun updateDialogWhenServerVersionDiffersOpensStore() = MintServer("310").use {
        val activity = launch()
        assertTrue(idleUntil { dialogTitled("업데이트 알림") != null })
        dialogTitled("업데이트 알림")!!.confirm()
        // Confirming opens the store page of the app's package.
        assertEquals("market://details?id=com.sysalix.story", shadowOf(activity).nextStartedActivity.dataString)

        // From here a start with no matching activity throws, so the second confirm must not crash
        // when no store app is installed.
        shadowOf(app).checkActivities(true)
        launch()
        assertTrue(idleUntil { dialogTitled("업데이트 알림") != null })
        dialogTitled("업데이트 알림")!!.confirm()
    }

    @Test
    fun noUpdateDialogForSameVersionOrUnreachableServer() {
        MintServer("309").use {
            launch()
            assertTrue(idleUntil { ShadowLog.getLogsForTag("getMintVersion").isNotEmpty() })
            // The same version logs success with both versions.
            assertEquals("success: 309 / 309", ShadowLog.getLogsForTag("getMintVersion").single().msg)
        }
        ShadowLog.reset()
        launch()
        assertTrue(idleUntil { ShadowLog.getLogsForTag("getMintVersion").isNotEmpty() })
        // With no server the call fails, is logged, and shows no dialog.
        assertTrue(ShadowLog.getLogsForTag("getMintVersion").single().msg.startsWith("fail: "))
        assertNull(dialogTitled("업데이트 알림"))
    }

    @Test
    fun overlayPermissionDialogCannotBeCancelledAndAsksAgain() {
        val activity = launch()
        val dialog = dialogTitled("알림")!!
        // The dialog cannot be dismissed by back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.confirm()
        val settings = shadowOf(activity).nextStartedActivityForResult
        // Confirming opens the overlay settings for this package, for a result.
        assertEquals(7777, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("package:com.sysalix.story", settings.intent.dataString)
        assertNull(dialogTitled("알림"))
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Coming back without granting shows the dialog again.
        assertTrue(dialogTitled("알림") != null)
    }

    @Test
    fun pullToRefreshReloadsAndPageTogglesSwipe() {
        val activity = launch()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        val web = shadowOf(activity.webView())
        // SwipeRefreshLayout keeps its listener in a private field, read by reflection to fire a
        // refresh.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web.reloadInvocations)

        val mint = web.getJavascriptInterface("mint") as MainActivity.WebAppInterface
        // The page can turn pull to refresh off and on through the bridge.
        mint.swipeRefreshLayout(false)
        assertFalse(swipe.isEnabled)
        mint.swipeRefreshLayout(true)
        assertTrue(swipe.isEnabled)

        swipe.isRefreshing = true
        swipe.isEnabled = false
        // A finished page stops the spinner and re-enables the swipe, even if the page had
        // disabled it.
        web.webViewClient.onPageFinished(activity.webView(), mainUrl)
        assertFalse(swipe.isRefreshing)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun backGoesBackInHistoryThenSecondPressCloses() {
        val activity = launch()
        val web = shadowOf(activity.webView())
        web.setCanGoBack(true)
        activity.onBackPressed()
        // With history, back navigates the WebView rather than warning.
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        activity.onBackPressed()
        // Without history, the first press only warns with a toast and the second finishes.
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds the intent a notification or the call screen passes, with link URL and type extras.
     */
    private fun linkIntent(url: String, type: String?) = Intent(app, MainActivity::class.java)
        .putExtra("notificationLinkUrl", url).putExtra("notificationLinkType", type)
}
