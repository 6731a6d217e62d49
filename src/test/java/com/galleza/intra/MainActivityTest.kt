/*
 * Robolectric tests of MainActivity as a whole. They cover the first page load with its headers,
 * user agent and bridge; the progress bar; the offline overlay; the network callback's lifetime;
 * JavaScript alert and confirm; back handling; downloads; and reloading a white login page. Most
 * tests start the screen with startMain and steer it by calling the WebView's client callbacks
 * directly. They then call idle() so posted work runs before the asserts.
 */
package com.galleza.intra

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.galleza.intra.browser.AndroidBridge
import com.galleza.intra.net.NetworkMonitor
import com.galleza.intra.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val base = "https://www.intra.example/m/NApp/IN/mycrs/intra.asp"

    @Test
    fun loadsTheIntranetPageWithBridgeAndFollowsProgress() {
        val main = startMain()
        assertEquals(base, main.web.lastLoadedUrl)
        // Both no-cache headers are expected on the first load.
        assertEquals(mapOf("Pragma" to "no-cache", "Cache-Control" to "no-cache"), main.web.lastAdditionalHttpHeaders)
        assertTrue(main.findViewById<WebView>(R.id.webView).settings.userAgentString.startsWith("PMG(INAP-1.6;Android"))
        assertTrue(main.web.getJavascriptInterface("pmgIntra") is AndroidBridge)
        // Mixed content is expected to be blocked by default.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.findViewById<WebView>(R.id.webView).settings.mixedContentMode)

        val bar = main.findViewById<ProgressBar>(R.id.progressBar)
        main.web.webChromeClient.onProgressChanged(null, 40)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        // An error hides the bar just as a finished page does, and a new page start shows it
        // again.
        main.web.webViewClient.onReceivedError(null, -2, "host lookup", base)
        assertEquals(View.GONE, bar.visibility)
        main.web.webViewClient.onPageStarted(null, base, null)
        assertEquals(View.VISIBLE, bar.visibility)
        main.web.webViewClient.onPageFinished(null, base)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun offlineOverlayFollowsTheNetworkAndItsRetryButton() {
        setOnline(false)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val main = startMain()
        val overlay = main.findViewById<ViewGroup>(R.id.splash)
        assertEquals(View.VISIBLE, overlay.visibility)
        // While offline the page is not loaded at all.
        assertNull(main.web.lastLoadedUrl)
        overlay.getChildAt(0).performClick()
        // Retrying while still offline keeps the overlay up.
        assertEquals(View.VISIBLE, overlay.visibility)

        setOnline(true)
        overlay.getChildAt(0).performClick()
        assertEquals(View.GONE, overlay.visibility)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        setOnline(false)
        // Every registered network callback is driven by hand. The overlay is expected to appear
        // on loss and, once back online, to hide while the base page loads again.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        setOnline(true)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        idle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(base, main.web.lastLoadedUrl)
    }

    @Test
    fun networkWatchEndsWithTheScreenAndMayEndTwice() {
        grantLocation()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        // Only one callback is expected, so recreating the screen must not leave the old screen's
        // callback behind.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)

        // Before Android 5 a receiver watches, and Android refuses to unregister one twice
        onSdk(Build.VERSION_CODES.KITKAT) {
            val monitor = NetworkMonitor()
            monitor.register(app, screen.get())
            // register, unregister, register again is expected to run without an exception.
            monitor.unregister(app)
            monitor.register(app, screen.get())
        }
    }

    @Test
    fun javascriptAlertAndConfirmAnswerThePage() {
        val main = startMain()
        val webView = main.findViewById<WebView>(R.id.webView)
        val confirmed = mutableListOf<String>()
        fun answer(message: String, button: Int): JsResult {
            // The receiver is expected to be told of the alert's answer and of a positive confirm,
            // while a negative confirm counts as a cancel.
            val result = JsResult { confirmed += message }
            if (message == "Saved") main.web.webChromeClient.onJsAlert(webView, base, message, result)
            else main.web.webChromeClient.onJsConfirm(webView, base, message, result)
            assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
            return result
        }

        // The alert's only button is the neutral one.
        answer("Saved", AlertDialog.BUTTON_NEUTRAL)
        answer("Delete?", AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(answer("Send?", AlertDialog.BUTTON_NEGATIVE)).wasCancelled())
        assertEquals(listOf("Saved", "Delete?"), confirmed)
    }

    @Test
    fun backAsksThePageThenGoesBackInHistoryElseFinishes() {
        val main = startMain()
        main.web.setCanGoBack(true)
        main.onBackPressed()
        idle()
        // Back first asks the page whether it defines window.onBackPressed, and the answer comes
        // back through the bridge.
        assertEquals("javascript:window.pmgIntra.onBackPressed(typeof window.onBackPressed === 'function');", main.web.lastLoadedUrl)

        val bridge = main.web.getJavascriptInterface("pmgIntra") as AndroidBridge
        // true means the page handles back itself; false makes the WebView go one step back in
        // history.
        bridge.onBackPressed(true)
        idle()
        assertEquals("javascript:window.onBackPressed();", main.web.lastLoadedUrl)
        bridge.onBackPressed(false)
        idle()
        assertEquals(1, main.web.goBackInvocations)
        assertFalse(main.isFinishing)

        main.web.setCanGoBack(false)
        // With no history left, back finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun downloadsGoToTheDownloadManagerAndFailuresToast() {
        val main = startMain()
        val url = "https://www.intra.example/files/report.pdf"
        // A plain https download is expected to be queued once with DownloadManager and to show no
        // toast.
        main.web.downloadListener.onDownloadStart(url, "ua", "attachment; filename=report.pdf", "application/pdf", 10)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(url, shadowOf(manager.getRequest(0)).uri.toString())
        assertNull(ShadowToast.getTextOfLatestToast())

        // A blob: URL is expected to add no request and to show the network-retry toast instead.
        main.web.downloadListener.onDownloadStart("blob:https://www.intra.example/1", "ua", "", "application/pdf", 10)
        assertEquals(1, manager.requestCount)
        assertEquals(app.getString(R.string.msg_enable_network_and_retry), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun whiteLoginPageIsReloadedOtherPagesAreNot() {
        // Runs AsyncTask work inline, so the page check completes within the callback.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val main = startMain()
        val webView = main.findViewById<WebView>(R.id.webView)
        webView.background = ColorDrawable(Color.WHITE)
        // Robolectric's WebView has no renderer and keeps a 0x0 frame: give it the screen, as on a device
        for ((edge, size) in listOf("mRight" to 320, "mBottom" to 470)) {
            View::class.java.getDeclaredField(edge).apply { isAccessible = true }.setInt(webView, size)
        }
        val login = "https://www.intra.example/m/CbnMem_login.asp"

        // An ordinary page that finishes white is left alone; only the login URL triggers a
        // reload.
        main.web.webViewClient.onPageFinished(webView, base)
        idle()
        assertEquals(base, main.web.lastLoadedUrl)

        main.web.webViewClient.onPageFinished(webView, login)
        idle()
        // The login page finished white, so the reload script is expected.
        assertEquals("javascript:window.location.reload(true)", main.web.lastLoadedUrl)

        // Once the view is blue, the same login page is left alone, so the last URL stays the
        // plain load.
        webView.background = ColorDrawable(Color.BLUE)
        webView.loadUrl(login)
        main.web.webViewClient.onPageFinished(webView, login)
        idle()
        assertEquals(login, main.web.lastLoadedUrl)
    }
}
