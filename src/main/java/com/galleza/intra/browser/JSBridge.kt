/*
 * Carries out the page's bridge calls: it marks the user logged in or out, reads the last known
 * location and opens a link outside the app. Login and logout return a ResponseJson for the caller
 * to deliver. getLocation instead hands its answer straight to the bridge's onCallback under the
 * page's callback name. The logged-in state is written twice, to App.isLoggedIn in memory and to
 * the saved preference, so the two agree.
 */
package com.galleza.intra.browser

import android.content.Context
import android.location.LocationManager
import android.net.Uri
import com.galleza.intra.App
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.utils.IntentUtils
import org.json.JSONObject

/**
 * The work behind the page's calls on AndroidBridge.
 */
class JSBridge(private val activity: MainActivity, private val bridge: AndroidBridge) {

    fun authenticateUser(userId: String): ResponseJson {
        val info = Auth.getInfo().put(Auth.AUTH_TOKEN, App.prefs.notificationId)
        App.isLoggedIn = true
        App.prefs.setLoggedIn(true)
        return ResponseJson(info)
    }

    fun logout(): ResponseJson {
        App.isLoggedIn = false
        App.prefs.setLoggedIn(false)
        return ResponseJson(JSONObject())
    }

    /**
     * Answers with the newest fix among the enabled providers; throws when there is none.
     */
    fun getLocation(callback: String) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers with no cached location drop out through mapNotNull. Of those left, the one
        // with the highest time wins; for example, 2000 beats 1000.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: throw IllegalStateException("No location")
        val place = JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
        bridge.onCallback(ResponseJson(place).json(), callback)
    }

    fun openExternal(url: String) {
        IntentUtils.launchWeb(activity, Uri.parse(url))
    }
}
