/*
 * Checks that Notifier posts a notice on the default channel, with its sound and alerting set by
 * the local time. wednesdayAt shifts the default time zone so the clock reads a chosen Wednesday
 * hour. show posts through Notifier and reads the result back by id from Robolectric's
 * NotificationManager. The zone stays shifted until the @After method restores the saved one.
 */
package com.galleza.intra

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.utils.Notifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    /**
     * JUnit builds a new instance for each test, so this is read before that test shifts the zone.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Puts the device's clock, through its time zone, on a Wednesday at the given hour. */
    private fun wednesdayAt(hour: Int) {
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val then = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30)
        }
        // The gap between the real instant and the wanted local time becomes the zone's raw
        // offset. At Monday 08:00 UTC, wednesdayAt(10) gives Wednesday 10:30, an offset of 50.5
        // hours, and a week in milliseconds still fits an Int.
        TimeZone.setDefault(SimpleTimeZone((then.timeInMillis - now.timeInMillis).toInt(), "test"))
    }

    private fun show(id: Int): Notification {
        Notifier(app).showNotification("Notice", "Meeting at 3", Intent(app, MainActivity::class.java), id)
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    }

    @Test
    fun showsANotificationWithSoundOnlyInWorkingHours() {
        wednesdayAt(10)
        val shown = show(1)
        assertEquals("Notice", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.channel_default_id), shown.channelId)
        assertEquals(Notification.GROUP_ALERT_ALL, shown.groupAlertBehavior)

        // From Android 8 on the channel sounds and NotificationCompat drops the notification's own
        // sound: the rule shows in what it hands to Android 7 and older
        onSdk(Build.VERSION_CODES.N_MR1) {
            assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), show(2).sound)
            wednesdayAt(19)
            assertNull(show(3).sound)
        }
        // This runs on the tests' own SDK and still at 19:30, so the silence comes from alerting
        // only the group summary.
        assertEquals("silent despite the channel", Notification.GROUP_ALERT_SUMMARY, show(4).groupAlertBehavior)
    }
}
