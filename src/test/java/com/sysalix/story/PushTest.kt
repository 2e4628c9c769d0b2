/*
 * Feeds Firebase messages into MyFirebaseMessagingService and checks the notifications, screens
 * and Mint receipts they produce, plus the token handed to the page. Each message arrives with
 * providers started first, as Android would start them before a service; work that finishes later,
 * the token script and the receipt report, is awaited with idleUntil. MintServer records each
 * receipt as a token and group code pair.
 */
package com.sysalix.story

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sysalix.story.fcm.MyFirebaseMessagingService
import com.sysalix.story.host.MintServer
import com.sysalix.story.view.CallActivity
import com.sysalix.story.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun receive(message: RemoteMessage) {
        startProviders()
        // setupService creates the service; the message is then delivered directly.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)
    }

    /**
     * Builds a data-only message with the given keys.
     */
    private fun data(vararg pairs: Pair<String, String>) =
        RemoteMessage.Builder("story@fcm").apply { pairs.forEach { addData(it.first, it.second) } }.build()

    /**
     * Reads the task result directly, so the task must already be complete.
     */
    private fun token() = FirebaseMessaging.getInstance().token.result

    @Test
    fun pageGetsTheInstallsToken() {
        val activity = launch()
        val web = shadowOf(activity.webView())
        (web.getJavascriptInterface("mint") as MainActivity.WebAppInterface).getToken()
        // The token arrives asynchronously, so the test waits for the script call.
        assertTrue(idleUntil { web.lastEvaluatedJavascript != null })
        // The page receives the token through its setToken function.
        assertEquals("javascript:setToken('${token()}')", web.lastEvaluatedJavascript)
    }

    /**
     * pType Long posts a big-text notification and reports receipt with the group code.
     */
    @Test
    fun longMessageReportsReceiptAndPostsBigTextOpeningTheLink() = MintServer("309").use { mint ->
        receive(data("pType" to "Long", "title" to "공지", "message" to "긴 내용", "link" to "http://localhost:18309/n/1", "group_code" to "G7"))
        val posted = notifications.single()
        assertEquals("공지", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("긴 내용", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // A tap opens MainActivity with the link as notificationLinkUrl.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("http://localhost:18309/n/1", open.getStringExtra("notificationLinkUrl"))
        assertTrue(idleUntil { mint.receipts.isNotEmpty() })
        // The receipt pairs this install's token with G7.
        assertEquals(token() to "G7", mint.receipts.single())
    }

    /**
     * pType Img fetches imgURL, here the local picture, into a big picture; an empty link is
     * allowed.
     */
    @Test
    fun imageMessagePostsBigPicture() = withPicture { url ->
        receive(data("pType" to "Img", "title" to "사진", "message" to "내용", "imgURL" to url, "link" to ""))
        assertTrue(notifications.single().extras.get(Notification.EXTRA_PICTURE) != null)
    }

    @Test
    fun notificationOnlyMessagePostsPlainNotification() {
        val bundle = Bundle().apply {
            // These gcm.n keys make a notification message, with a title and body but no data.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "알림 제목")
            putString("gcm.n.body", "알림 내용")
        }
        receive(RemoteMessage(bundle))
        val posted = notifications.single()
        assertEquals("알림 제목", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("알림 내용", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun callMessageStartsCallScreenWithoutNotification() {
        // link_type maaltalk starts the call screen instead of notifying.
        receive(data("link_type" to "maaltalk", "link" to "https://call.example.org/r/1", "tu_name" to "홍길동", "tu_pic_main" to "http://localhost/p.png"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // The data keys tu_name and tu_pic_main are renamed to the screen's tuName and tuPicMain.
        assertEquals("홍길동", call.getStringExtra("tuName"))
        assertEquals("http://localhost/p.png", call.getStringExtra("tuPicMain"))
        assertEquals("https://call.example.org/r/1", call.getStringExtra("notificationLinkUrl"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun callScreenShowsCallerAcceptOpensLinkInCustomTabDeclineCloses() = withPicture { picture ->
        val intent = android.content.Intent(app, CallActivity::class.java)
            .putExtra("notificationLinkType", "maaltalk").putExtra("notificationLinkUrl", "https://call.example.org/r/1")
            .putExtra("tuName", "홍길동").putExtra("tuPicMain", picture)
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        assertEquals("홍길동", call.findViewById<TextView>(R.id.call_name).text.toString())
        // The picture downloads on a background thread, so the test waits for the bitmap.
        assertTrue(idleUntil { call.findViewById<ImageView>(R.id.call_picture).drawable is BitmapDrawable })

        call.findViewById<android.view.View>(R.id.call_accept).performClick()
        val main = shadowOf(call).nextStartedActivity
        assertEquals("maaltalk", main.getStringExtra("notificationLinkType"))
        // Accepting starts MainActivity with the link and closes the call screen.
        assertTrue(call.isFinishing)
        // Launched with that intent, MainActivity opens the maaltalk link in a custom tab.
        val tab = shadowOf(launch(main)).nextStartedActivity
        assertEquals("https://call.example.org/r/1", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        val declined = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        declined.findViewById<android.view.View>(R.id.call_decline).performClick()
        assertTrue(declined.isFinishing)
        // Declining starts nothing.
        assertNull(shadowOf(declined).nextStartedActivity)
    }

    @Test
    fun newTokenIsLogged() {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fresh-token")
        // A new token is logged with its value.
        assertTrue(ShadowLog.getLogs().any { it.msg == "onNewToken : fresh-token" })
    }
}
