/*
 * Walks through the app's start as a user would and prints each step instead of asserting. The
 * launcher activity comes from the manifest, its permission dialog is answered OK, and the system
 * request is answered with a grant. Last, it prints the URL, headers, user agent and pmgIntra
 * bridge of the WebView in the screen that opens next.
 */
package com.galleza.intra

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in Robolectric as a user would: `mvn -q test -Dtest=RunApp` (README).
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        // acquireContentProviderClient returns null when no provider has this authority, so the !!
        // stops the run there. The client itself is closed at once.
        app.contentResolver.acquireContentProviderClient("com.galleza.intra.lifecycle-process")!!.close()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup()
        println("Shows ${launcher.simpleName}")

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("Asks: ${dialog.findViewById<TextView>(android.R.id.message)!!.text} [OK]")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(splash.get()).lastRequestedPermission.requestedPermissions
        println("Android asks for ${asked.joinToString()}: allowed")
        shadowOf(app).grantPermissions(*asked)
        splash.pause()
        // The result arrives while the activity is paused, as when the system dialog covers it,
        // with request code 1 and every permission granted.
        splash.get().onRequestPermissionsResult(1, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        splash.resume()
        // Three seconds covers the splash delay that SplashActivityTest pins at 3000 ms.
        idleFor(3000)

        val next = shadowOf(splash.get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        idle()
        val page = shadowOf(screen.findViewById<WebView>(R.id.webView))
        println("Shows ${screen.javaClass.simpleName}")
        println("WebView loads ${page.lastLoadedUrl}")
        println("  headers ${page.lastAdditionalHttpHeaders}")
        println("  user agent ${screen.findViewById<WebView>(R.id.webView).settings.userAgentString}")
        // The safe call prints null when no interface is registered under that name.
        println("  bridge ${page.getJavascriptInterface("pmgIntra")?.javaClass?.simpleName} as pmgIntra")
    }
}
