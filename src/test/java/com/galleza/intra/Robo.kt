package com.galleza.intra

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import com.galleza.intra.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Shared steps of the tests: the app as Robolectric started it, its main looper and network. */
val app: App get() = RuntimeEnvironment.getApplication() as App

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun grantLocation() = shadowOf(app).grantPermissions(*App.allPermissions)

fun setOnline(online: Boolean) =
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(online)

fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
    grantLocation()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/** Runs [block] with Build.VERSION.SDK_INT reading [level], then restores the SDK that the tests run on. */
fun onSdk(level: Int, block: () -> Unit) {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
}

val MainActivity.web: ShadowWebView get() = shadowOf(findViewById<WebView>(R.id.webView))
