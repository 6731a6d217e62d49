/*
 * Collects device details into a JSONObject: model, device ID, an IP address and an app version
 * string, the last two URL-encoded as UTF-8. The IP is left out when empty, and a value that fails
 * to encode is only logged and its key omitted.
 */
package com.galleza.intra.browser

import android.os.Build
import com.galleza.intra.BuildConfig
import com.galleza.intra.utils.DeviceUtils
import java.net.URLEncoder
import org.json.JSONObject
import timber.log.Timber

class Auth {

    companion object {
        const val AUTH_TOKEN = "authToken"
        private const val MODEL = "model"
        private const val DEVICE_ID = "deviceId"
        private const val IP = "ip"
        private const val WIFI_MAC = "wifiMac"
        private const val APP_VERSION = "appVer"
        private const val HASH = "hash"

        fun getInfo() = JSONObject().also {
            it.put(MODEL, Build.MODEL)
            it.put(DEVICE_ID, DeviceUtils.getDeviceID())

            // When the first lookup yields nothing it is retried with false; if both are empty no
            // "ip" key is added.
            var ip = DeviceUtils.getIPAddress(true)
            if (ip.isEmpty()) {
                ip = DeviceUtils.getIPAddress(false)
            }
            if (ip.isNotEmpty()) {
                try {
                    it.put(IP, URLEncoder.encode(ip, "UTF-8"))
                } catch (e: Exception) {
                    Timber.i(e)
                }

            }

            try {
                // For version name "1.4" this stores "a.1.4"; an IPv6 address such as "fe80::1"
                // above would be stored as "fe80%3A%3A1".
                val ver = URLEncoder.encode("a.${BuildConfig.VERSION_NAME}", "UTF-8")
                it.put(APP_VERSION, ver)
            } catch (e: Exception) {
                Timber.i(e)
            }

        }
    }
}
