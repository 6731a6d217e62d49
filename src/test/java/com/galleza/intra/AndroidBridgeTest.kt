/*
 * Robolectric tests that call the page's AndroidBridge directly and read its answers back from the
 * javascript: URL the WebView last loaded. open starts MainActivity and fetches the bridge
 * registered under the name pmgIntra. answer calls idle() so posted work runs, then strips the
 * window.cb( ... ); wrapper and parses the JSON inside. The @Before hook resets App.isLoggedIn so
 * each test begins logged out.
 */
package com.galleza.intra

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.galleza.intra.browser.AndroidBridge
import com.galleza.intra.browser.Auth
import com.galleza.intra.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's calls on the `pmgIntra` object that MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
class AndroidBridgeTest {
    private lateinit var main: MainActivity
    private lateinit var bridge: AndroidBridge

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) {
        main = startMain(intent)
        bridge = main.web.getJavascriptInterface("pmgIntra") as AndroidBridge
    }

    /** The json the page's callback `cb` was called with. */
    private fun answer(): JSONObject {
        idle()
        val script = main.web.lastLoadedUrl
        // The assertion message is the script itself, so a failure shows what was actually loaded.
        assertTrue(script, script.startsWith("javascript:window.cb(") && script.endsWith(");"))
        return JSONObject(script.removePrefix("javascript:window.cb(").removeSuffix(");"))
    }

    @Before
    fun loggedOut() {
        App.isLoggedIn = false
    }

    @Test
    fun loginAnswersDeviceInfoAndOpensTheKeptActionUri() {
        val kept = "https://www.intra.example/m/notice.asp?id=7"
        open(Intent(app, MainActivity::class.java).putExtra("actionUri", kept))
        // Drops the activities started during launch, so only what the login starts is checked
        // below.
        shadowOf(main).clearNextStartedActivities()
        // The login payload is a JSON string; the failing test below shows its uId field is
        // expected to be required.
        bridge.authenticateUser("""{"uId":"kim"}""", "cb")
        val json = answer()
        assertTrue(json.getBoolean("success"))
        val info = json.getJSONObject("data")
        assertEquals(App.prefs.getDeviceId(), info.getString("deviceId"))
        assertEquals(App.prefs.notificationId, info.getString(Auth.AUTH_TOKEN))
        assertTrue(App.prefs.notificationId.isNotEmpty())
        assertTrue(App.isLoggedIn && App.prefs.loggedIn)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A successful login is expected to relaunch MainActivity with the actionUri extra kept
        // from the launch intent.
        assertEquals(kept, next.getStringExtra("actionUri"))
    }

    @Test
    fun loginWithBadInputAnswersAnError() {
        open(Intent(app, MainActivity::class.java).putExtra("actionUri", "https://www.intra.example/m/notice.asp?id=7"))
        shadowOf(main).clearNextStartedActivities()
        bridge.authenticateUser("""{"name":"kim"}""", "cb")
        val json = answer()
        assertFalse(json.getBoolean("success"))
        assertTrue(json.getString("message").contains("uId"))
        assertFalse(App.isLoggedIn)
        // A payload without uId is expected to answer an error naming the field, leave the user
        // logged out and start nothing.
        assertNull("the kept action URI waits for a login", shadowOf(main).nextStartedActivity)
    }

    @Test
    fun logoutClearsTheLoggedInState() {
        open()
        bridge.authenticateUser("""{"uId":"kim"}""", "cb")
        idle()
        bridge.logout("cb")
        assertTrue(answer().getBoolean("success"))
        assertFalse(App.isLoggedIn || App.prefs.loggedIn)
    }

    @Test
    fun placeAnswersTheNewestLocationOrAnError() {
        open()
        // No provider has a location yet, so the first call is expected to answer an error whose
        // message is "No location".
        bridge.getPlace("cb")
        assertEquals("No location", answer().getString("message"))

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 37.0; longitude = 127.0; time = 1000
        })
        // The GPS location has the larger time, 2000 against 1000, so its coordinates are the ones
        // expected in the answer.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5665; longitude = 126.978; time = 2000
        })
        bridge.getPlace("cb")
        val place = answer().getJSONObject("data")
        assertEquals(37.5665, place.getDouble("latitude"), 1e-9)
        assertEquals(126.978, place.getDouble("longitude"), 1e-9)
    }

    @Test
    fun externalUrlOpensOutsideTheApp() {
        open()
        bridge.openExternalUrl("""{"url":"https://example.org/guide"}""")
        idle()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://example.org/guide"), next.data)
    }

    @Test
    fun windowControlFromThePage() {
        open()
        bridge.toast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        bridge.pressHomeButton()
        assertTrue(shadowOf(main).isTaskMovedToBack)

        // After cancelRequest, logout's answer is expected never to reach the page, so the last
        // URL must not be a javascript: call.
        bridge.cancelRequest()
        bridge.logout("cb")
        idle()
        assertNull("no answer once requests are cancelled", main.web.lastLoadedUrl?.takeIf { it.startsWith("javascript:") })

        bridge.closeScreen()
        assertTrue(main.isFinishing)
        // closeScreen finished the first activity, so a fresh one is opened to check closeWindow
        // on its own.
        open()
        bridge.closeWindow()
        assertTrue(main.isFinishing)
    }
}
