/*
 * Acts as a pass-through target for notification taps. It reads the action URI from the launching
 * intent, opens MainActivity when App.appIsRunning is true or SplashActivity otherwise, and then
 * finishes without showing its own screen. An intent with a missing or empty URI just closes it.
 */
package com.galleza.intra.services

import android.os.Bundle
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galleza.intra.App
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.ui.SplashActivity

class PushNotificationActivity : AppCompatActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionUri = intent.getStringExtra(PushNotificationService.actionUriKey) ?: ""

        if (actionUri.isEmpty()) {
            finish()
            return
        }

        if (App.appIsRunning) {
            MainActivity.show(this, actionUri)
        } else {
            SplashActivity.show(this, actionUri)
        }

        finish()
    }

    override fun onResume() {
        super.onResume()
    }
}
