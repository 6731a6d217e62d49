/*
 * Checks what App start-up leaves behind: a default notification channel, a push token that
 * arrives only after idle(), and a foreground flag that follows activity start and stop.
 */
package com.galleza.intra

import android.app.NotificationManager
import com.galleza.intra.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startSetsUpChannelPushTokenAndForegroundObserver() {
        val channels = app.getSystemService(NotificationManager::class.java)
        assertNotNull(channels.getNotificationChannel(app.getString(R.string.channel_default_id)))
        assertEquals("the token arrives after onCreate", "", App.prefs.notificationId)
        idle()
        assertTrue(App.prefs.notificationId.isNotEmpty())

        // Android starts the manifest's providers with the process; Robolectric on first use
        app.contentResolver.acquireContentProviderClient("com.galleza.intra.lifecycle-process")!!.close()
        grantLocation()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(App.isForeground())
        splash.pause().stop()
        // The background state is expected only after a delay, so the clock is moved on 1000 ms
        // after stopping.
        idleFor(1000)
        assertTrue(App.isBackground())
        splash.start()
        assertTrue(App.isForeground())
    }
}
