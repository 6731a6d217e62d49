/*
 * Tracks process-wide state in companion fields: whether the app is in the background, the login
 * and running flags, the shared Prefs and the Application itself. Registering with
 * ProcessLifecycleOwner in onCreate drives the background flag through the two lifecycle
 * callbacks. The Firebase instance-ID request stores its token in prefs when it completes. Callers
 * reach the Application through i() or instance, so these work only after onCreate has assigned
 * it.
 */
package com.galleza.intra

import android.Manifest
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.galleza.intra.utils.NetworkUtils
import com.galleza.intra.utils.NotifyChannels
import com.galleza.intra.utils.Prefs
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

class App : Application(), LifecycleObserver {

    /**
     * ON_STOP here comes for the whole process once no activity is started, not for a single
     * screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        appIsBackGround = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        appIsBackGround = false
    }

    override fun onCreate() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this)
        // The token is written only when the task succeeds with a non-null token; a failure leaves
        // the stored notificationId as it was.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            // Get new Instance ID token
            val token = task.result?.token
            if (token != null) {
                prefs.notificationId = token
            }
        })
        prefs = Prefs(applicationContext)

        super.onCreate()
        instance = this
        NotifyChannels.init(this)
    }

    companion object {
        lateinit var prefs: Prefs
        /**
         * System state info
         */
        @JvmStatic
        var appIsRunning = false
        /**
         * Starts false, so isForeground() reports true until the first ON_STOP arrives.
         */
        private var appIsBackGround = false

        val allPermissions =
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

        /**
         * User related
         */
        @JvmStatic
        var isLoggedIn = false

        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException, as
         * does every helper that goes through i().
         */
        lateinit var instance: App
            private set

        @JvmStatic
        fun isBackground(): Boolean {
            return appIsBackGround
        }

        @JvmStatic
        fun isForeground(): Boolean {
            return !appIsBackGround
        }

        @JvmStatic
        fun hasNetwork(): Boolean {
            return NetworkUtils.hasNetwork(i())
        }

        @JvmStatic
        fun i(): App {
            return App.instance
        }
    }
}
