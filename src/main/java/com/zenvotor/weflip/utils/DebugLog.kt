/*
 * Writes a message to Logcat under the "WeFlip" tag, and only while Config.debug is true.
 */
package com.zenvotor.weflip.utils

import android.util.Log

object DebugLog {
    fun d(message: String) {
        if (Config.debug) Log.d("WeFlip", message)
    }
}
