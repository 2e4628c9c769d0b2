/*
 * Shared Robolectric helpers: a WebView shadow that records posts, starting providers and
 * MainActivity, polling the main looper for answers that arrive off it, finding and confirming
 * dialogs, and a local HTTP server for a picture. Tests call launch, or startProviders before
 * starting a service, since the app's providers must exist first.
 */
package com.sysalix.story

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.sysalix.story.view.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView, plus what it does not record: the last postUrl (how a test reads a sign-in) and the debugging switch. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Overwritten by each postUrl, so a test sees only the latest sign-in.
     */
    var lastPost: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // Joins URL and body with ?, e.g.
        // callback?social_id=n-1&regi_gubun=naver&social_email=n%40naver.com.
        lastPost = "$url?${String(postData)}"
    }

    companion object {
        /**
         * Stays null until the app calls setWebContentsDebuggingEnabled; tests expect false.
         */
        var debugging: Boolean? = null

        // Hides ShadowWebView's static of the same name, which drops the value.
        @Suppress("ACCIDENTAL_OVERRIDE")
        @Implementation
        @JvmStatic
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/**
 * What Android does before the first activity: start the content providers the manifest declares.
 * External storage, with the public folders in it, stays in one place, as in one process on a device.
 */
fun startProviders() {
    // Resolved against the working directory, so every test in the run shares it.
    val storage = java.io.File("target/external-storage").absoluteFile.toPath()
    ShadowEnvironment.setExternalStorageDirectory(storage)
    ShadowEnvironment.setExternalStoragePublicDirectory(storage)
    val context = RuntimeEnvironment.getApplication()
    // providers is null when the manifest declares none, and then nothing starts.
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** Starts the providers, then MainActivity as the launcher (or [intent]) would; the splash ends inside. */
fun launch(intent: Intent? = null): MainActivity {
    startProviders()
    // setup runs create, start and resume and makes the activity visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Runs the main looper until [done] holds, while answers come in off it; false after about 3 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    // 150 rounds with a 20 ms sleep each give the roughly 3 s limit.
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun MainActivity.webView(): WebView = findViewById(R.id.main_webview)

fun WebView.recorded(): PostRecordingWebView = org.robolectric.shadow.api.Shadow.extract(this)

/** The showing alert dialog with [title], if any. */
fun dialogTitled(title: String): AlertDialog? = ShadowDialog.getShownDialogs()
    .filter(Dialog::isShowing).filterIsInstance<AlertDialog>().lastOrNull { shadowOf(it).title == title }

/** Presses the dialog's confirm button, as a user would; its click is handled on the main looper. */
fun AlertDialog.confirm() {
    getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling runs the click handling queued on the main looper before the caller checks its
    // effects.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs [block] with the URL of a picture served on this machine, as a push's image host would. */
fun <T> withPicture(block: (String) -> T): T {
    val png = java.io.File("src/main/res/drawable/ic_launcher.png").readBytes()
    // Port 0 lets the system pick a free port; the URL reads it back.
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("localhost", 0), 0)
    server.createContext("/pic.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
    server.start()
    try {
        return block("http://localhost:${server.address.port}/pic.png")
    } finally {
        // stop(0) closes at once, also when block throws.
        server.stop(0)
    }
}
