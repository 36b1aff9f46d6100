/*
 * Wraps the system ConnectivityManager. Callers register a default-network callback to hear of
 * changes, unregister that same callback when done, and can ask for the current connection state
 * at any time.
 */
package com.cynenix

import android.content.Context
import android.net.ConnectivityManager
import javax.inject.Inject

/**
 * Reports the device's connectivity and hands network changes to registered callbacks.
 */
class NetworkStatusProvider @Inject constructor(context: Context) {

    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    fun initializeActiveNetworkStatus(callback: ConnectivityManager.NetworkCallback) {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun unregisterCallback(callback: ConnectivityManager.NetworkCallback) {
        connectivityManager.unregisterNetworkCallback(callback)
    }

    /**
     * Reads the deprecated activeNetworkInfo; when there is no active network this gives null,
     * which counts as not connected.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
