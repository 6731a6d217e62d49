/*
 * Forwards Android connectivity callbacks to a listener as a single online flag. The companion
 * registers a caller-built monitor for networks that have a cellular or Wi-Fi transport, and later
 * removes that same instance. On each onAvailable or onLost event, the network argument is ignored
 * and App.hasNetwork() is queried, so the listener gets the state reported by App rather than the
 * state of that one network.
 */
package com.galleza.intra.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.galleza.intra.App

class NetworkCallbackMonitor(private val networkStateListener: NetworkStateListener) : ConnectivityManager.NetworkCallback() {

    interface NetworkStateListener {
        fun onNetworkChange(isOnline: Boolean)
    }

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
        internal fun register(context: Context, monitor: NetworkCallbackMonitor) {
            val builder = NetworkRequest.Builder()

            // Transport types added to one request are alternatives, so a network with either
            // cellular or Wi-Fi matches.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

            val networkRequest = builder.build()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            connectivityManager.registerNetworkCallback(networkRequest, monitor)
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        internal fun unregister(context: Context, callback: NetworkCallbackMonitor?) {
            // A null callback means nothing was registered, so it returns without touching
            // ConnectivityManager.
            if (callback == null) {
                return
            }

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
}
