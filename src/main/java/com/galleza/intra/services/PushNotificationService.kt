/*
 * Turns incoming Firebase Cloud Messaging data payloads into system notifications and keeps
 * refreshed registration tokens in App.prefs. onMessageReceived reads the title, body, action type
 * and action URI from the data map, falling back to the app name for the title and to empty
 * strings for the rest. sendNotification then builds a notification whose tap launches
 * PushNotificationActivity. The action extras are attached only when both type and URI are
 * non-blank; a tap on a notification lacking either opens PushNotificationActivity with no URI,
 * and that activity closes at once.
 */
package com.galleza.intra.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.galleza.intra.App
import com.galleza.intra.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        val data = remoteMessage.data

        var title = getString(R.string.app_name)
        if (data.containsKey(titleKey)) {
            // The elvis fallback covers a key present with a null value; a missing key keeps the
            // app name set above.
            title = data[titleKey] ?: getString(R.string.app_name)
            Timber.d("title: $title")
        }

        var body = ""
        if (data.containsKey(bodyKey)) {
            body = data[bodyKey] ?: ""
            Timber.d("body: $body")
        }

        var actionType = ""
        if (data.containsKey(actionTypeKey)) {
            actionType = data[actionTypeKey] ?: ""
            Timber.d("actionType: $actionType")
        }

        var actionUri = ""
        if (data.containsKey(actionUriKey)) {
            actionUri = data[actionUriKey] ?: ""
            Timber.d("actionUri: $actionUri")
        }

        sendNotification(title, body, actionType, actionUri)
    }

    override fun onNewToken(token: String) {
        Timber.d("Refreshed token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        App.prefs.notificationId = token
    }

    private fun sendNotification(messageTitle: String, messageBody: String, actionType: String, actionUri: String) {
        val context = this
        val mainIntent = Intent(context, PushNotificationActivity::class.java)

        if (!actionType.isBlank() && !actionUri.isBlank()) {
            mainIntent.putExtra(actionTypeKey, actionType)
            mainIntent.putExtra(actionUriKey, actionUri)
        }

        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The current millisecond count is truncated to Int, keeping only its low 32 bits, so the
        // value can be negative. It serves as both the PendingIntent request code and the
        // notification id, so messages arriving in different milliseconds get distinct intents and
        // do not replace each other's notifications.
        val requestCode = System.currentTimeMillis().toInt()
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        val mainPendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.channel_default_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val color = ContextCompat.getColor(context, R.color.colorAccent)

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_notify)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(color) // small icon color
                .setContentIntent(mainPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message on Oreo and later; creating a channel whose id already
            // exists does not add a second channel.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(requestCode, notificationBuilder.build())
    }

    companion object {
        /**
         * These keys are shared by the incoming data map and the intent extras that
         * PushNotificationActivity reads.
         */
        const val titleKey = "title"
        const val bodyKey = "body"
        const val actionTypeKey = "actionType"
        const val actionUriKey = "actionUri"
    }
}
