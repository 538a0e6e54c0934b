// Stand-in for Google Play services' GoogleApiClient and PendingResult (play-services-base),
// whose client connects only through the Google Play services app. This client connects at once;
// its results and callbacks arrive on the main looper. Status, ResultCallback and ConnectionResult
// are the real ones from play-services-basement.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.ConnectionResult

/**
 * Declares only setResultCallback, unlike Google Play services' PendingResult, which also has
 * await, cancel and isCanceled.
 */
abstract class PendingResult<R : Result> {
    abstract fun setResultCallback(callback: ResultCallback<in R>)
}

class GoogleApiClient private constructor(private val connectionCallbacks: List<ConnectionCallbacks>) {
    private var connected = false

    val isConnected: Boolean
        get() = connected

    fun connect() {
        Handler(Looper.getMainLooper()).post {
            if (!connected) {
                connected = true
                connectionCallbacks.forEach { it.onConnected(null) }
            }
        }
    }

    fun disconnect() {
        connected = false
    }

    fun reconnect() {
        disconnect()
        connect()
    }

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(context: Context) {
        private val connectionCallbacks = ArrayList<ConnectionCallbacks>()

        /**
         * Ignores the api, where Google Play services' builder keeps it and its build throws if no
         * API was added.
         */
        fun addApi(api: Any): Builder = this

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks): Builder {
            connectionCallbacks.add(callbacks)
            return this
        }

        // connecting never fails here
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener): Builder = this

        fun build(): GoogleApiClient = GoogleApiClient(connectionCallbacks)
    }
}
