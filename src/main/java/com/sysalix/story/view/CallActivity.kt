/*
 * Reads the caller extras from its starting intent, downloads the caller picture on a plain
 * thread, and on accept restarts MainActivity with only the link type and URL.
 */
package com.sysalix.story.view

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sysalix.story.R
import java.net.URL

/**
 * 말톡 통화 수신 화면: 발신자의 이름과 사진을 보여주고, 수락하면 링크를 MainActivity로 넘긴다.
 */
class CallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        val extras = intent.extras
        this.findViewById<TextView>(R.id.call_name).text = extras?.getString("tuName")

        // 발신자 사진은 메인 스레드 밖에서 받아온다.
        val pictureView = this.findViewById<ImageView>(R.id.call_picture)
        val tuPicMain = extras?.getString("tuPicMain")
        // An absent or empty tuPicMain leaves the layout's picture untouched.
        if (!tuPicMain.isNullOrEmpty()) {
            Thread {
                var bitmap: Bitmap? = null
                try {
                    // A failed download or an undecodable stream leaves bitmap null; use closes
                    // the stream either way.
                    bitmap = URL(tuPicMain).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    Log.w("CallActivity", "tuPicMain: $e")
                }
                // View updates must run on the UI thread; a null bitmap clears the picture.
                runOnUiThread { pictureView.setImageBitmap(bitmap) }
            }.start()
        }

        // 수락: 같은 링크 정보로 MainActivity를 연다.
        this.findViewById<View>(R.id.call_accept).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            val bundle = Bundle()
            // Caller name and picture are not forwarded; MainActivity receives only the link,
            // which it opens in a custom tab, as PushTest checks.
            bundle.putString("notificationLinkType", extras?.getString("notificationLinkType"))
            bundle.putString("notificationLinkUrl", extras?.getString("notificationLinkUrl"))
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }

        // 거절
        this.findViewById<View>(R.id.call_decline).setOnClickListener { finish() }
    }
}
