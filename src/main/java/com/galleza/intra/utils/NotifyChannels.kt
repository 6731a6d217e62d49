/*
 * Registers the app's default notification channel on Android 8 and later, where notifications are
 * posted to a channel; on older versions init does nothing. init reads the id from the same string
 * resource Notifier posts to, and create sets the channel's name, description, lights, vibration
 * and sound from the importance it is given.
 */
package com.galleza.intra.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.galleza.intra.R

object NotifyChannels {
    @JvmStatic fun init(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var id = context.getString(R.string.channel_default_id)
            create(context, NotificationManager.IMPORTANCE_DEFAULT, id, R.string.notify_channel_default, R.string.notify_channel_default_desc)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun create(context: Context, importance: Int, id: String, cName: Int, cDescription: Int) {
        // Without the service, no channel is created.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        val name = context.getString(cName)
        val description = context.getString(cDescription)
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        // Lights, vibration and the default notification sound switch together: on for
        // IMPORTANCE_DEFAULT or higher, which is what init passes, and off with no sound below
        // that.
        val light = importance >= NotificationManager.IMPORTANCE_DEFAULT
        channel.enableLights(light)
        channel.enableVibration(light)
        if (light) {
            channel.lightColor = ContextCompat.getColor(context, R.color.colorAccent)
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())
        } else {
            channel.setSound(null, null)
        }
        // Android keeps the sound and importance of a channel id that already exists, so changes
        // here do not reach installs that already have the channel.
        notificationManager.createNotificationChannel(channel)
    }
}
