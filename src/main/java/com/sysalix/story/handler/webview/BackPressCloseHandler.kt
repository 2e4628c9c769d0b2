/*
 * Keeps the last warning's time in the instance, so one handler must receive every back press.
 */
package com.sysalix.story.handler.webview

import android.app.Activity
import android.widget.Toast

// 백버튼을 2초 안에 두 번 누르면 앱을 종료한다.
class BackPressCloseHandler(context: Activity) {

    private val activity: Activity = context
    private var backKeyPressedTime: Long = 0

    fun onBackPressed() {
        // Since the time starts at 0, the first press always warns; warned at 10000, a press at
        // 11500 finishes.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis()
            Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show()
            return
        }
        activity.finish()
    }
}
