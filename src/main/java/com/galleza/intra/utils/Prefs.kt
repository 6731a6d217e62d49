/*
 * Wraps one private SharedPreferences file that holds the login flag, a notification id string and
 * a device id.
 */
package com.galleza.intra.utils

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val PREF_FILE = "com.galleza.intra.prefs"
    private val LOGGED_IN = "logged_in"
    private val NOTIFICATION_ID = "notify_id"
    private val DEVICE_ID = "device_id"
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /**
     * False until setLoggedIn stores a value.
     */
    val loggedIn: Boolean
        get() = prefs.getBoolean(LOGGED_IN, false)


    /**
     * Reads as an empty string when never set.
     */
    var notificationId: String
        get() = prefs.getString(NOTIFICATION_ID, "")!!
        set(notificationId) {
            // apply updates the in-memory value at once and writes to disk in the background, so a
            // read right afterwards already sees it.
            prefs.edit().putString(NOTIFICATION_ID, notificationId).apply()
        }

    fun setLoggedIn(loggedIn: Boolean) {
        prefs.edit().putBoolean(LOGGED_IN, loggedIn).apply()
    }

    fun getDeviceId (): String {
        // Empty string until setDeviceId has run.
        return prefs.getString(DEVICE_ID, "")!!
    }

    fun setDeviceId (deviceId: String) {
        prefs.edit().putString(DEVICE_ID, deviceId).apply()
    }
}
