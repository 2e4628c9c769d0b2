/*
 * Exercises MainActivity's WebView clients once the page is up: URL routing in
 * shouldOverrideUrlLoading, downloads through DownloadManager, the file chooser with an optional
 * camera, the bridge's invite link and the microphone permission. Each test shares one launched
 * activity, and results Android would deliver later are fed in with receiveResult, or with
 * broadcasts followed by idling the main looper.
 */
package com.sysalix.story

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.browser.customtabs.CustomTabsIntent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysalix.story.view.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity: MainActivity = launch()
    private val web = shadowOf(activity.webView())

    /**
     * Hands the client a main-frame GET with a user gesture, as a tapped link would be.
     */
    private fun navigate(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.webView(), object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    })

    @Test
    fun linksStayInTheWebViewOrGoToTheirApps() {
        // true means the app handled it: a service URL is loaded by the app itself and shows the
        // refresh spinner.
        assertTrue(navigate("http://localhost:18309/board/1"))
        assertEquals("http://localhost:18309/board/1", web.lastLoadedUrl)
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
        // Outside pages go to a custom tab and leave the WebView where it was.
        assertTrue(navigate("https://example.org/page"))
        assertEquals("http://localhost:18309/board/1", web.lastLoadedUrl)
        assertTrue(shadowOf(activity).nextStartedActivity.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // The apk link is passed on to an activity with its URL as data.
        assertTrue(navigate("https://files.example.org/app.apk"))
        assertEquals("https://files.example.org/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        // The intent: link is expected to turn into a store search for the package it names.
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(activity).nextStartedActivity.dataString)
        // tel: is left to the WebView, and nothing is started.
        assertFalse(navigate("tel:0212345678"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // From here starting an unresolvable activity throws; the app must still return true and,
        // for an unknown scheme, toast an install request.
        shadowOf(app).checkActivities(true)
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertTrue(navigate("unknownpay://open"))
        assertEquals("해당 어플을 설치해 주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadIsConfirmedEnqueuedAndCompletionOffersToOpenIt() {
        // With an empty content disposition, the file name report.pdf comes from the URL.
        web.downloadListener.onDownloadStart("http://localhost:18309/files/report.pdf", "ua", "", "application/pdf", 10)
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(ask).message.contains("report.pdf"))
        // Confirming enqueues the download; it is the first request, so its id is 0.
        ask.confirm()
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("http://localhost:18309/files/report.pdf", request.uri.toString())
        // Saved under the public Downloads folder with the same name.
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))

        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The completion broadcast carries id 0; its receiver runs once the looper idles.
        app.sendBroadcast(complete)
        shadowOf(Looper.getMainLooper()).idle()
        val done = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // A successful download offers to open the file, and confirming starts a chooser.
        assertTrue(shadowOf(done).message.startsWith("다운로드가 완료되었습니다."))
        done.confirm()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        request.status = DownloadManager.STATUS_FAILED
        app.sendBroadcast(complete)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        app.sendBroadcast(Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Notification clicked", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileInputGetsPickedFileCameraPhotoOrNull() {
        var picked: Array<Uri>? = null
        fun choose(): Intent {
            // The page's callback records the picked URIs; the chooser params are null.
            web.webChromeClient.onShowFileChooser(activity.webView(), { picked = it }, null)
            // Every chooser is started for a result with request code 8888.
            return shadowOf(activity).nextStartedActivityForResult.also { assertEquals(8888, it.requestCode) }.intent
        }
        // Without a camera the chooser wraps a plain GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, (choose().getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // A returned data URI becomes the single picked file.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/7")))
        assertEquals("content://docs/7", picked!!.single().toString())
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        // Cancelling still answers the page, with null.
        assertNull(picked)

        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        val withCamera = choose()
        // With a camera resolvable, the chooser adds one capture intent as an initial intent.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera returns no data; the app answers with the content URI it handed the camera as
        // output.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        assertEquals(output.lastPathSegment, picked!!.single().lastPathSegment)
    }

    @Test
    fun inviteLinkOpensInCustomTab() {
        (web.getJavascriptInterface("mint") as MainActivity.WebAppInterface).entryMEL("https://invite.example.org/j/5")
        // The invite link from the page opens in a custom tab.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://invite.example.org/j/5", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun microphoneIsRequestedAndTheServicePagesRequestGrantedOnceAllowed() {
        // Checks the last permission request, grants its permissions to the app when result is
        // granted, then delivers the answer as the result of the request's activity, with names
        // and results extras.
        fun answer(result: Int) = shadowOf(activity).run {
            val asked = lastRequestedPermission
            assertEquals(7778, asked.requestCode)
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), asked.requestedPermissions)
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
        }
        (web.getJavascriptInterface("mint") as MainActivity.WebAppInterface).audioPermission()
        answer(PackageManager.PERMISSION_DENIED)

        var granted: Array<String>? = null
        fun pageAsks(origin: String) = web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = arrayOf() }
        })
        pageAsks("https://example.org")
        // A page outside the service domain is denied at once, with an empty grant.
        assertArrayEquals(arrayOf(), granted)
        granted = null
        pageAsks("http://localhost:18309")
        // The service page's request stays pending while the microphone is not granted.
        assertNull(granted)
        answer(PackageManager.PERMISSION_GRANTED)
        // Once the user allows it, the pending request is granted audio capture.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }
}
