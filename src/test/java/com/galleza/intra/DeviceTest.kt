/*
 * Tests the device helpers. The device id is built once and then read back from preferences. IP
 * address strings have the shape of their address family. The network and airplane-mode checks
 * follow what the Robolectric shadows report.
 */
package com.galleza.intra

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.galleza.intra.utils.DeviceUtils
import com.galleza.intra.utils.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun deviceIdIsBuiltOnceFromAndroidIdAndKept() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "1")
        val id = DeviceUtils.getDeviceID()
        assertEquals("V3_00000000-7d7a-edea-0000-000000000001_P00000000000", id)
        assertEquals(id, App.prefs.getDeviceId())
        // Changing ANDROID_ID afterwards must not change the id, because the stored value is
        // returned.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "2")
        assertEquals(id, DeviceUtils.getDeviceID())
    }

    @Test
    fun ipAddressesHaveTheirFamilyShape() {
        // true asks for IPv4, so there is no colon; the IPv6 answer carries no zone suffix after %
        // and is upper-case.
        assertFalse(DeviceUtils.getIPAddress(true).contains(':'))
        val v6 = DeviceUtils.getIPAddress(false)
        assertFalse(v6.contains('%'))
        assertEquals(v6.uppercase(), v6)
    }

    @Test
    fun networkCountsCellularWifiOrVpnAndAirplaneModeOnlyWhenOffline() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        fun on(transport: Int): Boolean {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
            return NetworkUtils.hasNetwork(app)
        }
        assertTrue(on(NetworkCapabilities.TRANSPORT_WIFI))
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        // Airplane mode is expected to count only when offline: with Wi-Fi up the setting is
        // ignored, and Ethernet alone is not counted as a network.
        assertFalse(DeviceUtils.isAirplaneModeOn(app))
        assertFalse(on(NetworkCapabilities.TRANSPORT_ETHERNET))
        setOnline(false)
        assertFalse(NetworkUtils.hasNetwork(app))
        assertTrue(DeviceUtils.isAirplaneModeOn(app))
    }
}
