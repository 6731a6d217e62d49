/*
 * Holds the splash screen until every permission in App.allPermissions is granted, then after a
 * 3-second delay opens MainActivity and finishes. Any "actionUri" extra it was started with is
 * passed on to MainActivity. The active flag and the handler work together: onPause clears both
 * the flag and the pending callback, so a splash sent to the background never opens the next
 * screen. Each onResume checks the permissions again and restarts the delay.
 */
package com.galleza.intra.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.galleza.intra.App
import com.galleza.intra.R
import com.galleza.intra.utils.PermissionHelper

class SplashActivity : AppCompatActivity() {

    companion object {
        fun show(context: Context, actionUri: String?) {
            // Does nothing when the URI is null or empty.
            if (!actionUri.isNullOrEmpty()) {
                val intent = Intent(context, SplashActivity::class.java)
                intent.putExtra("actionUri", actionUri)
                context.startActivity(intent)
            }
        }
    }

    private var active = false
    private val handler = Handler()
    private val permissionHelper = PermissionHelper(this, App.allPermissions, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        active = permissionHelper.hasPermissions()
        if (!active) {
            permissionHelper.assertPermissions(true)
        } else {
            handler.postDelayed({
                if (active) {
                    val actionUri = intent.getStringExtra("actionUri") ?: ""
                    if (actionUri.isNotBlank()) {
                        MainActivity.show(this, actionUri)
                    } else {
                        // App.appIsRunning is set only for a normal launch, not for a deep link.
                        App.appIsRunning = true
                        MainActivity.show(this)
                    }
                    // Finished so that back from MainActivity does not return to the splash.
                    finish()
                }
            }, 3000)
        }
    }

    override fun onPause() {
        active = false
        // Removes every pending callback, including the delayed launch.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
