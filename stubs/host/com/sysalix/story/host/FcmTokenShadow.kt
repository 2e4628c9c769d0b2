// Stand-in for FCM's token (Google's servers through Play services, not here), for every
// Robolectric run: hands out the app's token, made once for the install and kept.
package com.sysalix.story.host

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class FcmTokenShadow {
    @Implementation
    fun getToken(): Task<String> {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fcm", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
        // Hands back a task that is already complete, where FirebaseMessaging's task completes
        // asynchronously.
        return Tasks.forResult(token)
    }
}
