/*
 * Launches the app under Robolectric against a loopback Mint server at the version given by
 * mint.version, waits until a line is logged under getMintVersion, then prints the WebView's last
 * loaded URL, its user agent and each alert still showing.
 */
package com.sysalix.story

import android.app.AlertDialog
import com.sysalix.story.host.MintServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android would, under Robolectric (mvn -q test -Dtest=Start), with the Mint
 * stand-in at -Dmint.version (309 by default), and prints what the screen holds once the splash ends.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = MintServer(System.getProperty("mint.version", "309")).use {
        val activity = launch()
        idleUntil { ShadowLog.getLogsForTag("getMintVersion").isNotEmpty() }
        println("WebView URL: " + shadowOf(activity.webView()).lastLoadedUrl)
        println("User agent: " + activity.webView().settings.userAgentString)
        // getShownDialogs also keeps dialogs that were later dismissed, so the isShowing filter
        // keeps only those still on screen.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog: " + shadowOf(it as AlertDialog).title + " / " + shadowOf(it).message)
        }
    }
}
