/*
 * Drives the push path from message to screen. A message intent started on PushNotificationService
 * reaches onMessageReceived with its extras as data, and the notification it posts is read back.
 * Its tap intent is followed into PushNotificationActivity, which hands the URI on to MainActivity
 * or SplashActivity. The last test checks which URL MainActivity loads for an actionUri, depending
 * on App.isLoggedIn.
 */
package com.galleza.intra

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.galleza.intra.services.PushNotificationActivity
import com.galleza.intra.services.PushNotificationService
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val uri = "https://www.intra.example/m/notice.asp?id=7"

    private fun receive(vararg data: Pair<String, String>): Notification {
        // The base service takes the "from" extra as the sender and every other string extra as a
        // data entry.
        val message = Intent(app, PushNotificationService::class.java).putExtra("from", "sender")
        data.forEach { (key, value) -> message.putExtra(key, value) }
        Robolectric.buildService(PushNotificationService::class.java, message).create().startCommand(0, 1)
        // The newest entry in the shadow's list is taken as the notification this message posted.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    }

    /**
     * savedIntent is the Intent the PendingIntent wraps, so the test sees where a tap goes and
     * with which extras.
     */
    private fun Notification.tapIntent() = shadowOf(contentIntent).savedIntent

    @Test
    fun dataMessageBecomesANotificationThatOpensTheActionUri() {
        val notification = receive("title" to "Notice", "body" to "Meeting at 3", "actionType" to "link", "actionUri" to uri)
        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Meeting at 3", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.channel_default_id), notification.channelId)
        assertEquals(PushNotificationActivity::class.java.name, notification.tapIntent().component!!.className)
        assertEquals(uri, notification.tapIntent().getStringExtra("actionUri"))

        // onNewToken is called directly on a fresh service, and the token must end up in the
        // preferences as notificationId.
        Robolectric.buildService(PushNotificationService::class.java).create().get().onNewToken("new-token")
        assertEquals("new-token", App.prefs.notificationId)
    }

    @Test
    fun missingTitleAndHalfAnActionFallBack() {
        // There is no title, and an actionUri comes without an actionType. The title falls back to
        // app_name, and the tap carries no URI.
        val notification = receive("body" to "Hello", "actionUri" to uri)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(notification.tapIntent().hasExtra("actionUri"))
    }

    @Test
    fun tapSendsTheActionUriToMainWhenRunningElseToSplash() {
        // With the app running, the URI goes straight to MainActivity. Otherwise it goes to
        // SplashActivity, which passes it on after its delay.
        for ((running, screen) in listOf(true to MainActivity::class.java, false to SplashActivity::class.java)) {
            App.appIsRunning = running
            val tap = Intent(app, PushNotificationActivity::class.java).putExtra("actionUri", uri)
            val activity = Robolectric.buildActivity(PushNotificationActivity::class.java, tap).setup().get()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals(uri, next.getStringExtra("actionUri"))
            assertTrue(activity.isFinishing)
        }
        assertTrue("a tap without a URI closes", Robolectric.buildActivity(PushNotificationActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun mainLoadsAnAppActionUriOnlyForALoggedInUser() {
        App.isLoggedIn = true
        val open = { target: String -> startMain(Intent(app, MainActivity::class.java).putExtra("actionUri", target)).web.lastLoadedUrl }
        assertEquals(uri, open(uri))
        // A URI on another host is dropped, and the default intra page loads. When logged out,
        // even a URI on the intra host gives that page.
        assertEquals("https://www.intra.example/m/NApp/IN/mycrs/intra.asp", open("https://elsewhere.example/x"))
        App.isLoggedIn = false
        assertEquals("https://www.intra.example/m/NApp/IN/mycrs/intra.asp", open(uri))
    }
}
