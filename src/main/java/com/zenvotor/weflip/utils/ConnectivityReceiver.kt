/*
 * Reports connectivity through one static listener in the companion object. Whoever sets it last
 * replaces the previous listener, and when none is set the broadcast is ignored.
 */
package com.zenvotor.weflip.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells the listener whether the phone is connected whenever the network changes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as not connected.
        val isConnected = manager.activeNetworkInfo?.isConnected == true
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnected)
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
