/*
 * Posts a notification that opens the caller's intent when tapped, and plays sound only during
 * work hours by the local clock. It posts on the channel named by R.string.channel_default_id, the
 * channel NotifyChannels.init creates on Android 8 and later. uniqueId produces an Int that
 * callers can pass in as uniqueId. That value is the notification id, so reusing it replaces the
 * earlier notification.
 */
package com.galleza.intra.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.galleza.intra.R
import java.util.Calendar
import java.util.Date

class Notifier(private val context: Context) {
    fun showNotification(title: String, body: String, intent: Intent, uniqueId: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // uniqueId is also the request code, which keeps PendingIntents for different ids apart;
        // FLAG_ONE_SHOT lets each one fire only once.
        val pendingIntent = PendingIntent.getActivity(context, uniqueId, intent, PendingIntent.FLAG_ONE_SHOT)

        // Must match the id NotifyChannels registers, or on Android 8 and later the notification
        // is not shown on a channel the app set up.
        val channelId = context.getString(R.string.channel_default_id)
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_notify)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(body).setTicker(body)
                .setContentIntent(pendingIntent).setAutoCancel(true).setOngoing(false)
        // only play a sound on weekdays between 9 and 18 o'clock
        if (workHours()) {
            builder.setSound(soundUri)
        } else {
            // From Android 8 the channel's sound plays unless the notification is marked silent
            builder.setSound(null).setNotificationSilent()
        }
        val notification = builder.build()
        notificationManager.notify(uniqueId, notification)
    }

    private fun workHours(): Boolean {
        val cal = Calendar.getInstance()
        val day = cal.get(Calendar.DAY_OF_WEEK)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Any minute of hour 18 still counts: Friday 18:59 returns true, while Friday 19:00 or any
        // time on Saturday returns false.
        return !(day == Calendar.SATURDAY || day == Calendar.SUNDAY || 9 > hour || 18 < hour)
    }

    // current time of day moved onto the epoch date, in milliseconds
    fun uniqueId(): Int {
        val now = Date(System.currentTimeMillis())
        val today = Calendar.getInstance()
        today.time = now
        val start = Calendar.getInstance()
        // Epoch zero read in the local time zone, so its date can be the day before in zones
        // behind UTC.
        start.timeInMillis = 0
        today[Calendar.DATE] = start[Calendar.DATE]
        today[Calendar.MONTH] = start[Calendar.MONTH]
        today[Calendar.YEAR] = start[Calendar.YEAR]
        // Only the time of day is left, within one day of zero, so toInt cannot overflow; in UTC,
        // 10:30:00.000 gives 37,800,000.
        return today.timeInMillis.toInt()
    }
}
