/*
 * Exposes native actions to the page shown in the activity's webView: page script calls the
 * @JavascriptInterface methods, and results go back as "javascript:" URLs loaded into the same
 * WebView. Work is launched on the main dispatcher in a scope tied to one Job, so after
 * cancelRequest cancels it, coroutines launched later by this bridge never run their bodies. Back
 * presses take a round trip: the native call asks the page whether window.onBackPressed exists,
 * and the answer returns through the boolean overload.
 */
package com.galleza.intra.browser

import android.webkit.JavascriptInterface
import com.galleza.intra.App
import com.galleza.intra.R
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.ui.views.AdvancedWebView
import com.galleza.intra.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import kotlin.system.exitProcess

class AndroidBridge
    (private val activity: MainActivity) {

    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    private val jsBridge = JSBridge(activity, this)

    // Only a finishing activity cancels the job; an ordinary pause keeps pending callbacks alive.
    fun onActivityPause() {
        if (activity.isFinishing) {
            cancelRequest()
        }
    }

    @JavascriptInterface
    fun closeApp() {
        exitProcess(0)
    }

    @JavascriptInterface
    fun closeScreen() {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

    fun onBackPressed() {
        uiScope.launch {
            // Evaluates to true or false in the page and hands it to window.pmgIntra, whose
            // onBackPressed(Boolean) is the overload below.
            val js = """
                $JS_NAMESPACE.onBackPressed(typeof window.onBackPressed === 'function');
                """.trimIndent()
            runJavaScript(js)

        }
    }

    @JavascriptInterface
    fun onBackPressed(jsDefined: Boolean) {
        Timber.v("jsDefined:$jsDefined")
        uiScope.launch {
            // A page handler takes over entirely; otherwise the WebView history is walked back,
            // and the activity closes once no history is left.
            if (jsDefined) {
                runJavaScript("$JS_WINDOW.onBackPressed();")
            } else {
                if (activity.findViewById<AdvancedWebView>(R.id.webView).canGoBack()) {
                    activity.findViewById<AdvancedWebView>(R.id.webView).goBack()
                } else {
                    activity.finish()
                }
            }

        }
    }


    @JavascriptInterface
    fun authenticateUser(paramJson: String, callback: String) {
        uiScope.launch {
            var json: ResponseJson
            try {
                val jsonObject = JSONObject(paramJson)
                // A missing "uId" makes getString throw, so the page receives an error response
                // and onLoggedIn is skipped.
                val userId = jsonObject.getString("uId")
                json = jsBridge.authenticateUser(userId)
                activity.onLoggedIn()
            } catch (e: Exception) {
                Timber.e(e)
                json = ResponseJson(e)
            }
            onCallback(json.json(), callback)
        }
    }

    @JavascriptInterface
    fun openExternalUrl(paramJson: String) {
        uiScope.launch {
            try {
                val jsonObject = JSONObject(paramJson)
                val url = jsonObject.getString("url")
                jsBridge.openExternal(url)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun getPlace(callback: String) {
        uiScope.launch {
            try {
                // On success the callback name is passed to getLocation, so only the error path
                // replies from here.
                jsBridge.getLocation(callback)

            } catch (e: Exception) {
                Timber.e(e)
                val json = ResponseJson(e)
                onCallback(json.json(), callback)
            }
        }
    }

    @JavascriptInterface
    fun logout(callback: String) {
        uiScope.launch {
            ToastUtils.show(App.i(), "logout()")
            var json: ResponseJson
            try {
                json = jsBridge.logout()
            } catch (e: Exception) {
                Timber.e(e)
                json = ResponseJson(e)
            }
            onCallback(json.json(), callback)
            // Runs after the callback whatever logout returned, so the logged-out state is entered
            // even when logout threw.
            activity.onLoggedOut()
        }
    }


    fun onCallback(
        dataJson: String,
        callback: String
    ) {
        // For callback "onAuth" and data {"ok":true} this loads
        // javascript:window.onAuth({"ok":true}); a blank name sends nothing.
        if (!callback.isBlank()) {
            val js = "$JS_WINDOW.$callback($dataJson);"
            runJavaScript(js)
        }
    }

    private fun runJavaScript(script: String) {
        // WebView calls belong on the UI thread, hence the post; a failed lookup or load is only
        // logged.
        activity.runOnUiThread {
            try {
                // /---------- Load js ----------
                activity.findViewById<AdvancedWebView>(R.id.webView).loadUrl(script)

            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    companion object {
        private const val JS_SCHEME =
            "javascript"

        private const val JS_WINDOW =
            "$JS_SCHEME:window"

        const val NAME =
            "pmgIntra"

        private const val JS_NAMESPACE =
            "$JS_WINDOW.$NAME"

        internal fun getBridge(activity: MainActivity): AndroidBridge {
            return AndroidBridge(activity)
        }
    }

    @JavascriptInterface
    fun toast(message: String) {
        ToastUtils.show(activity, message)
    }

    @JavascriptInterface
    fun cancelRequest() {
        if (job.isActive) {
            job.cancel()
        }
    }

    @JavascriptInterface
    fun closeWindow() {
        activity.finish()
    }

    @JavascriptInterface
    fun pressHomeButton() {
        activity.moveTaskToBack(true)
    }
}
