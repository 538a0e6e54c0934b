/*
 * A started service that records its live instance in a companion field: onCreate sets it and
 * onDestroy clears it, so getInstance returns null whenever no instance is alive.
 */
package com.zenvotor.weflip.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app running while the screen is off, so that peeks are counted.
 */
class StatusChkService : Service() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which keeps the
     * process alive with the screen off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The instance is cleared before the superclass teardown, so no caller gets a service that is
     * being destroyed.
     */
    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: StatusChkService? = null

        @JvmStatic
        fun getInstance(): StatusChkService? = instance
    }
}
