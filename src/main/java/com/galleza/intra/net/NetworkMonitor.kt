/*
 * Tracks connectivity for one listener through the mechanism the device's API level supports: a
 * NetworkCallback on Lollipop and later, or a CONNECTIVITY_ACTION broadcast receiver before it.
 * register first calls unregister, so each NetworkMonitor holds at most one registration. It
 * stores the returned handle in callback or receiver, and unregister hands that handle back to the
 * matching helper and clears the field. Both paths end the same way: they ask App.hasNetwork() and
 * pass the result to onNetworkChange.
 */
package com.galleza.intra.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.galleza.intra.App
import com.galleza.intra.utils.StringUtils

class NetworkMonitor {
    /**
     * Only set below Lollipop; it is null whenever no receiver is registered.
     */
    private var receiver: NetReceiver? = null

    /**
     * Only set on Lollipop and later; it is null whenever no callback is registered.
     */
    private var callback: NetCallback? = null

    interface NetworkStateListener {
        fun onNetworkChange(isOnline: Boolean)
    }

    fun register(context: Context, listener: NetworkStateListener) {
        // Dropping an earlier registration first keeps a second register call from leaving the old
        // callback or receiver active. On first use the field is null and the helper returns
        // early.
        unregister(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callback = NetCallback.register(context, listener)
        } else {
            receiver = NetReceiver.register(context, listener)
        }
    }

    fun unregister(context: Context) {
        // Uses the same API check as register, so it only clears the field that register could
        // have set on this device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetCallback.unregister(context, callback)
            callback = null
        } else {
            NetReceiver.unregister(context, receiver)
            receiver = null
        }
    }

    private class NetCallback(private val networkStateListener: NetworkStateListener) : ConnectivityManager.NetworkCallback() {

        /**
         * The flag reflects App.hasNetwork() at the time of the event, not the lost network
         * itself.
         */
        override fun onLost(network: Network) {
            val hasConnectedNet = App.hasNetwork()
            networkStateListener.onNetworkChange(hasConnectedNet)
        }

        override fun onAvailable(network: Network) {
            val hasConnectedNet = App.hasNetwork()
            networkStateListener.onNetworkChange(hasConnectedNet)
        }

        companion object {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            internal fun register(context: Context, listener: NetworkStateListener): NetCallback {
                val builder = NetworkRequest.Builder()

                // Either transport matches, so Wi-Fi and cellular networks both produce callbacks.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

                val networkRequest = builder.build()

                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netCallback = NetCallback(listener)

                connectivityManager.registerNetworkCallback(networkRequest, netCallback)

                // The instance is returned because unregisterNetworkCallback needs the same object
                // that was registered.
                return netCallback
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            internal fun unregister(context: Context, callback: NetCallback?) {
                if (callback == null) {
                    return
                }

                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(callback)
            }
        }
    }

    private class NetReceiver(private val networkStateListener: NetworkStateListener) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Any exception thrown while handling, including from the listener, is printed and
            // swallowed, so it does not escape onReceive.
            try {
                val action = intent.action

                // Intents whose action StringUtils.isBlank reports as blank are dropped before the
                // action comparison.
                if (StringUtils.isBlank(action)) {
                    return
                }

                if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    val hasConnectedNet = App.hasNetwork()
                    networkStateListener.onNetworkChange(hasConnectedNet)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        companion object {
            internal fun register(context: Context, listener: NetworkStateListener): NetReceiver {
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

                val netReceiver = NetReceiver(listener)
                context.registerReceiver(netReceiver, intentFilter)

                // Returned so the owner can keep it and pass it to unregisterReceiver later.
                return netReceiver
            }

            internal fun unregister(context: Context, receiver: NetReceiver?) {
                // A null receiver means nothing was registered, so unregisterReceiver is not
                // called.
                if (receiver == null) {
                    return
                }

                context.unregisterReceiver(receiver)
            }
        }
    }
}
