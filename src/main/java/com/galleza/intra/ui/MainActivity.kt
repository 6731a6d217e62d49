/*
 * Shows an intranet web app in a WebView and handles deep links, network loss and a blank login
 * page. It loads a fixed start page, or an allowed "actionUri" deep link, with no-cache headers,
 * gives page JavaScript an AndroidBridge, and shows page progress in a progress bar. If the user
 * is not logged in, the deep link is kept until onLoggedIn reopens the activity with it. A
 * NetworkMonitor shows or hides the splash overlay and starts the first load once the network
 * comes back. After a page whose URL contains "CbnMem_login" finishes, AsyncBlankChecker takes a
 * snapshot of the WebView and reloads the page if every pixel is white.
 */
package com.galleza.intra.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.galleza.intra.App
import com.galleza.intra.BuildConfig
import com.galleza.intra.R
import com.galleza.intra.browser.AndroidBridge
import com.galleza.intra.net.NetworkMonitor
import com.galleza.intra.ui.views.AdvancedWebView
import com.galleza.intra.utils.DeviceUtils
import com.galleza.intra.utils.PermissionHelper
import com.galleza.intra.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_main.*
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity(), NetworkMonitor.NetworkStateListener {

    companion object {
        /**
         * Opens the default start page, with no "actionUri" extra.
         */
        fun show(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
        fun show(context: Context, actionUri: String?) {
            val intent = Intent(context, MainActivity::class.java)
            // A null or empty URI adds no extra, so onCreate keeps the default start page.
            if (!actionUri.isNullOrEmpty()) intent.putExtra("actionUri", actionUri)
            context.startActivity(intent)
        }
    }

    /**
     * Returns the mutable baseMainUrl, which onCreate may replace with a deep link before the
     * first load.
     */
    private fun getBaseUrl() = baseMainUrl

    private lateinit var bridge: AndroidBridge
    private val baseWorkUrl = "http://w145.intra.example"
    private val baseLiveUrl = "https://www.intra.example"
    private val baseUrl = "https://www.intra.example"
    private var baseMainUrl = baseUrl + "/m/NApp/IN/mycrs/intra.asp"
    /**
     * Set when this instance was opened straight onto a deep link; onPause then leaves
     * App.appIsRunning alone when finishing.
     */
    private var actionActivity = false
    private var actionUri = ""//로그인전엔 먼저 기록해 놓고, 로그인 후 최종 처리.

    private val permissionHelper = PermissionHelper(this, App.allPermissions, null)
    private val networkMonitor = NetworkMonitor()

    /**
     * Only calls super, so the extras of an intent delivered here are not read and the loaded page
     * stays the same.
     */
    override fun onNewIntent(intent: Intent?) {super.onNewIntent(intent)}

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        networkMonitor.register(this, this)

        //액션URI가 있다면 처리할것.
        intent.getStringExtra("actionUri")?.run {
            // Only http or https URLs whose host matches one of the three base hosts are accepted;
            // a different host or a URL without a host is ignored.
            if (isNotBlank() && isAppUrl(this)) {
                if (App.isLoggedIn) {
                    baseMainUrl = this
                    actionActivity = true
                } else {
                    actionUri = this
                }
            }
        }
        // Order matters: initViews registers bridge with addJavascriptInterface, so the lateinit
        // bridge must be set first, and the load runs only after the WebView settings are applied.
        preInit() // 자바스크립트 바인딩
        initViews() // 초기화
        safeWebViewLoad() // 메인 URL 로딩 및 에러 체크..
    }

    override fun onResume() {
        super.onResume()
        // The WebView resumes only once every permission in App.allPermissions is granted;
        // otherwise the helper asks for them again on each resume.
        if (permissionHelper.hasPermissions()) {
            webView.onResume()
        } else {
            permissionHelper.assertPermissions(true)
        }
    }

    override fun onPause() {
        super.onPause()
        bridge.onActivityPause()
        webView.onPause()
        if (isFinishing) {
            //액션액티비티가 true 일때는 끝내지 않는다.
            if (!actionActivity) App.appIsRunning = false
        }
    }

    override fun onDestroy() {
        // Unregistered before super so no further onNetworkChange reaches this activity's views.
        networkMonitor.unregister(this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onBackPressed() {
        // While the page has history, back goes through the bridge; the activity closes only when
        // there is no history.
        if (webView.canGoBack()) {
            bridge.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onNetworkChange(isOnline: Boolean) {
        // Views are changed only on the UI thread, whatever thread the monitor calls from.
        runOnUiThread {
            if (isOnline) {
                splash.setVisibility(View.GONE)
                // Loads only when nothing has loaded yet, for example after starting offline; a
                // page already shown is kept.
                if (webView.getUrl().isNullOrBlank()) safeWebViewLoad()
            } else {
                splash.setVisibility(View.VISIBLE)
            }
        }
    }

    //로그인 성공 후 처리.
    fun onLoggedIn() {
        // Reopens MainActivity with the stored URI and then clears it, so a second login does not
        // open it again.
        if (actionUri.isNotEmpty()) {
            show(this, actionUri)
            actionUri = ""
        }
    }

    fun onLoggedOut() {
    }

    /**
     * Only hides the overlay when App.hasNetwork reports a connection; no load is started here.
     */
    fun retry(view: View) {
        if (App.hasNetwork()) {
            splash.setVisibility(View.GONE)
        }
    }

    private fun safeWebViewLoad() {
        if (App.hasNetwork()) {
            canRetry = true
            // These headers go with the first request, in addition to the LOAD_NO_CACHE setting
            // from initViews.
            val noCache = HashMap<String, String>(2)
            noCache["Pragma"] = "no-cache"
            noCache["Cache-Control"] = "no-cache"
            val loadUrl = getBaseUrl()
            webView.loadUrl(loadUrl, noCache)
            ToastUtils.debugToast(this, loadUrl)
        } else {
            // Offline without airplane mode leaves the overlay as it is; onNetworkChange shows it
            // when the monitor reports the loss.
            if (DeviceUtils.isAirplaneModeOn(this)) {//비행기모드 등 네트워크가 끊겨있을때.
                splash.setVisibility(View.VISIBLE)
            }
        }
    }

    private fun preInit() {
        bridge = AndroidBridge(this)
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        val host = uri.host ?: return false
        if (!scheme.equals("https", true) && !scheme.equals("http", true)) return false
        // The host is compared ignoring case, and the path and port are ignored; for example, an
        // http URL on a www host matching baseUrl passes.
        return listOf(baseUrl, baseLiveUrl, baseWorkUrl).any { Uri.parse(it).host.equals(host, true) }
    }

    private fun initViews() {
        // The WebView is drawn with a software layer instead of hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        //스플래시 처리
        splash.setVisibility(View.GONE)
        //웹뷰 셋업
        webView.settings.run {
            cacheMode = WebSettings.LOAD_NO_CACHE
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setDomStorageEnabled(true)
            setJavaScriptEnabled(true)
            setAllowContentAccess(true)
            setAllowFileAccess(true)
            // File URL access settings exist only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) setAllowFileAccessFromFileURLs(true)
            //bridge 처리
            webView.addJavascriptInterface(bridge, AndroidBridge.NAME)
            //진행률 및 자바스크립트 다이얼로그 처리.
            webView.webChromeClient = ChromeClient(this@MainActivity)
            //Listener
            webView.setListener(this@MainActivity, AdvListener(this@MainActivity))
            webView.setNetworkAvailable(true)
            // Mixed content is turned off on the WebView, while first- and third-party cookies are
            // turned on.
            webView.setMixedContentAllowed(false)
            webView.setCookiesEnabled(true)
            webView.setThirdPartyCookiesEnabled(true)
            setUseWideViewPort(true)
            setLoadWithOverviewMode(true)
            setSupportZoom(true)
            setBuiltInZoomControls(true)
            setDisplayZoomControls(false)
            //UA 추가
            setUserAgentString(appUserAgent(userAgentString))
        }
    }

    private var canRetry = true

    /**
     * Sends page progress to updateProgress and shows JavaScript confirm and alert as native
     * dialogs; returning true tells the WebView that the dialog is handled and its JsResult will
     * be answered.
     */
    private class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            activity.updateProgress(newProgress)
            super.onProgressChanged(view, newProgress)
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // The dialog cannot be cancelled, so its JsResult is always answered by one of the
            // buttons.
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.action_confirm) { _, _ -> result.confirm() }
                .setNegativeButton(R.string.action_cancel) { _, _ -> result.cancel() }
                .setCancelable(false)
                .show()
            return true
        }

        override fun onJsAlert(view: WebView, url: String, message: String, r: JsResult): Boolean {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(R.string.action_close) { _, _ -> r.confirm() }
                .setCancelable(false)
                .show()
            return true
        }
    }

    /**
     * Keeps the progress bar in step with page loads and starts the blank check after the login
     * page.
     */
    private class AdvListener(val activity: MainActivity) : AdvancedWebView.Listener {
        override fun onPageStarted(url: String?, favicon: Bitmap?) {
            // A progress of 0 shows the bar at its start.
            activity.updateProgress(0)
        }

        override fun onPageFinished(url: String?) {
            // The default of -1 hides the bar.
            activity.updateProgress()
            url?.let {
                if (url.contains("CbnMem_login")) {
                    AsyncBlankChecker(activity.webView).execute()
                }
            }
        }

        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            ToastUtils.debugToast(activity, "로딩오류: $errorCode : $failingUrl")
            activity.updateProgress()
        }

        override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
            // If handleDownload returns false, the user is asked to turn on the network and try
            // again.
            if (!AdvancedWebView.handleDownload(activity, url, suggestedFilename)) {
                ToastUtils.show(activity, R.string.msg_enable_network_and_retry)
            }
        }

        override fun onExternalPageRequest(url: String?) {}
    }

    /**
     * onPreExecute draws the WebView into a bitmap the size of the screen on the UI thread,
     * doInBackground scans that bitmap, and onPostExecute reloads the page if it was blank. The
     * WebView is held weakly, so the task does not keep it alive.
     */
    private class AsyncBlankChecker(webView: WebView) : AsyncTask<Void, Void, Boolean>() {
        private val refWebView = WeakReference<WebView>(webView)
        private var bitmap: Bitmap? = null

        companion object {
            /**
             * Returns true at the first pixel that is not opaque white; a bitmap with every pixel
             * white returns false. A 1080x1920 screen gives an array of 2,073,600 ints to scan.
             */
            fun isNotBlank(bitmap: Bitmap): Boolean {
                val imageArray = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(imageArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                for (index in 0..imageArray.lastIndex) {
                    val colorValue = imageArray[index]
                    if (colorValue != Color.WHITE) {
                        return true // we know the view has any color value that is not white
                    }
                }
                return false// we know the view is blank
            }
        }

        override fun doInBackground(vararg voids: Void?): Boolean {//캡처된 비트맵 분석
            val bitmapRef = bitmap
            return if (bitmapRef != null) {
                val notBlank = isNotBlank(bitmapRef)
                // The bitmap is freed once scanned; nothing reads it afterwards.
                bitmapRef.recycle()
                notBlank
            } else {
                true//분석이미지가 없으면 에러가 아니다 넌블랭크다
            }
        }

        override fun onPostExecute(isNotBlank: Boolean) {
            super.onPostExecute(isNotBlank)
            // Only an all-white snapshot leads on to a forced reload through JavaScript; the
            // reload is skipped if the WebView has already been collected.
            if (isNotBlank) return
            refWebView.get()?.let { webView ->
                webView.loadUrl("javascript:window.location.reload(true)")
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            try {
                val webView = refWebView.get()
                if (webView != null) {
                    val windowManager = webView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val displayMetrics = DisplayMetrics()//화면 크기
                    windowManager.defaultDisplay.getMetrics(displayMetrics)
                    val width = displayMetrics.widthPixels  // 기기 가로길이
                    val height = displayMetrics.heightPixels // 기기 세로길이
                    // Calling cancel(true) here makes AsyncTask call onCancelled instead of
                    // onPostExecute, so no reload happens.
                    if (width > 0 && height > 0) {
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        canvas.drawBitmap(bitmap, bitmap.width.toFloat(), bitmap.height.toFloat(), Paint())
                        // Draws the WebView's current content onto the screen-size canvas.
                        webView.draw(canvas)
                        this.bitmap = bitmap
                    } else {
                        cancel(true)
                    }
                } else {
                    cancel(true)
                }
            } catch (ignore: Exception) {
                cancel(true)
            }
        }
    }

    /**
     * Puts an app tag with the version name, Android release and model in front of the WebView's
     * own user agent; for version 1.2 on Android 10 this gives "PMG(IN1.2;Android10,<model>)
     * <default agent>".
     */
    private fun appUserAgent(webViewAgent: String) = "PMG(IN${BuildConfig.VERSION_NAME};Android${Build.VERSION.RELEASE},${Build.MODEL})" + " " + webViewAgent


    fun updateProgress(progress: Int = -1) {
        // Values 0 to 99 show the bar; 100 (page done) and the default -1 hide it.
        if (progress >= 0 && progress <= 99) {
            progressBar.setProgress(progress)
            progressBar.setVisibility(ProgressBar.VISIBLE)
        } else {
            progressBar.setVisibility(ProgressBar.GONE)
        }
    }
}
