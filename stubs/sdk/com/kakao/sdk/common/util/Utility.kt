// Stand-in for the Kakao SDK (not served here): only the members the app calls.
package com.kakao.sdk.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

object Utility {
    /** Base64 of the SHA-1 of the app's signing certificate, as Kakao registers it. */
    fun getKeyHash(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val md = MessageDigest.getInstance("SHA")
        info.signatures?.firstOrNull()?.let { md.update(it.toByteArray()) }
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
    }
}
