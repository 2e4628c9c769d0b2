/*
 * Handles incoming Firebase Cloud Messaging messages by reading fields from the data payload, or
 * from the notification part when the data map is empty. When a group code is present, it fetches
 * the current FCM token asynchronously and reports receipt through MintAPI, separately from what
 * the user sees. A "maaltalk" link type launches CallActivity directly with the link and caller
 * extras. Every other case posts a system notification whose tap opens MainActivity carrying the
 * link, styled by pType as expanded text, a downloaded picture or plain text.
 */
package com.sysalix.story.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sysalix.story.R
import com.sysalix.story.network.mint.MintAPI
import com.sysalix.story.network.mint.MintClient
import com.sysalix.story.network.mint.MintResponse.PushReceiveUpdateData
import com.sysalix.story.view.CallActivity
import com.sysalix.story.view.MainActivity
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The tag comes from the base FirebaseMessagingService class, so log lines show that class's
     * simple name, not this subclass's.
     */
    private val TAG = FirebaseMessagingService::class.java.simpleName

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken : $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // These have no initializers; each branch below assigns every one of them exactly once, as
        // Kotlin's definite-assignment check requires.
        val pType: String?
        val title: String?
        val message: String?
        val imgURL: String?
        val link: String?

        var groupCode: String? = ""
        var linkType: String? = ""

        // data is never null, only empty when the message carries just a notification. Keys absent
        // from the payload come back as null, not as the empty-string defaults above.
        if (remoteMessage.data.isNotEmpty()) {
            pType = remoteMessage.data["pType"];
            title = remoteMessage.data["title"];
            message = remoteMessage.data["message"];
            imgURL = remoteMessage.data["imgURL"];
            link = remoteMessage.data["link"];
            groupCode = remoteMessage.data["group_code"];
            linkType = remoteMessage.data["link_type"];

        } else {
            pType = "";
            title = remoteMessage.notification?.title;
            message = remoteMessage.notification?.body;
            imgURL = "";
            link = "";
        }

        Log.d(
            TAG,
            "\n remoteMessage?.data : ${remoteMessage.data}" +
                "\n ptype : ${pType}" +
                "\n title : ${title}" +
                "\n message : ${message}" +
                "\n imgURL : ${imgURL}" +
                "\n link : ${link}" +
                "\n groupCode : ${groupCode}" +
                "\n linkType : ${linkType}"
        )

        //  push 수신 업데이트 (FCM 토큰, 그룹 코드 필요)
        if (groupCode != null) {
            // Token retrieval is asynchronous, so the receipt request is sent from this listener,
            // possibly after the notification has already been posted.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.d("FCM", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                val token: String = task.result!!
                val mintAPI = MintClient.getInstance().create(MintAPI::class.java)
                // enqueue runs the request off the calling thread; both callbacks only log, so a
                // failed update never affects what is displayed.
                mintAPI.pushReceiveUpdate(token, groupCode)
                    .enqueue(object : Callback<PushReceiveUpdateData> {
                        override fun onResponse(
                            call: Call<PushReceiveUpdateData>,
                            response: Response<PushReceiveUpdateData>
                        ) {
                            Log.d("pushReceiveUpdate", "success: " + response.raw())
                        }

                        override fun onFailure(call: Call<PushReceiveUpdateData>, t: Throwable) {
                            Log.d("pushReceiveUpdate", "fail: $t")
                        }
                    })
            }
        }

        // 링크 해석
        if (link != null) {
            // This path posts no notification and opens the call screen immediately.
            if (linkType == "maaltalk") {
                val tuName = remoteMessage.data["tu_name"]
                val tuPicMain = remoteMessage.data["tu_pic_main"]
                val intent = Intent(applicationContext, CallActivity::class.java)
                val bundle = Bundle();
                bundle.putString("notificationLinkType", linkType);
                bundle.putString("notificationLinkUrl", link);
                bundle.putString("tuName", tuName);
                bundle.putString("tuPicMain", tuPicMain);
                intent.putExtras(bundle);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK first
                // clears the activity's existing task, and NO_HISTORY keeps CallActivity off the
                // back stack once the user leaves it.
                intent.flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
                startActivity(intent);
            } else {
                // Both calls require title and message to be present; a data payload missing
                // either key throws here before anything is shown.
                sendNotification(pType, title!!, message!!, imgURL, link)
            }
        } else {
            sendNotification(pType, title!!, message!!, imgURL, link);
        }
    }

    private fun sendNotification(
        pType: String?,
        title: String,
        messageBody: String,
        imgURL: String?,
        link: String?
    ) {

        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it,
        // and the extra hands it the link.
        val intent = Intent(this, MainActivity::class.java).apply {
            val bundle = Bundle()
            bundle.putString("notificationLinkUrl", link)
            putExtras(bundle)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Epoch seconds fit in an Int: for example, 1,700,000,123,456 ms becomes 1,700,000,123.
        // The value is both the notification ID and the PendingIntent request code, so messages in
        // the same second share an ID and the later one replaces the earlier.
        val notificationID = (System.currentTimeMillis() / 1000).toInt()
        // Android 12 and later require a mutability flag on every PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, notificationID, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "DEFAULT_CHANNEL_ID"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher) //아이콘 설정
            .setAutoCancel(true)  //알림 터치시 반응 후 알림 삭제 여부
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setContentTitle(title) //타이틀

        // Comparisons are case-sensitive; any other value, including "" from the notification
        // branch, gets single-line text.
        if (pType == "Long") {
            notificationBuilder.setContentText(messageBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
        } else if (pType == "Img") {
            // The value stays null if the URL is malformed, the download fails or the bytes cannot
            // be decoded; the error is printed and the notification is still posted.
            var bitmap: Bitmap? = null
            try {
                val url = URL(imgURL)
                val conn = url.openConnection()
                conn.getInputStream().use { istream -> bitmap = BitmapFactory.decodeStream(istream) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            notificationBuilder.setContentText(messageBody)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(messageBody)) //이미지 에 따른 알림창 Style

        } else {
            notificationBuilder.setContentText(messageBody) //내용
        }


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "DEFAULT_CHANNEL_TITLE",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating a channel that already exists with the same settings changes nothing, so
            // repeating this on every message is fine.
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationID, notificationBuilder.build())


    }
}
