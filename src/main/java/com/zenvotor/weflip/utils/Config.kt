/*
 * Settings read across the app: limits on name length, timer periods and time windows, and feature
 * switches. Everything except serverUrl is a compile-time const.
 */
package com.zenvotor.weflip.utils

/**
 * App settings. Times are in milliseconds.
 */
object Config {
    // the session server; a test or a run may point it elsewhere on this machine
    var serverUrl = "http://localhost:8080"

    const val userNameMinLength = 2
    const val userNameMaxLength = 20

    /**
     * 60000 ms is one minute; the periodic timers below run every 10000 ms, or ten seconds.
     */
    const val autoUnlockTimer: Long = 60000
    const val offlineTerminationTimeWindow: Long = 60000
    const val sessionWatchdogTimerPeriod: Long = 10000
    const val presenceTimerPeriod: Long = 10000
    const val discoveryListOfflineRemoveTime: Long = 30000
    const val invalidateUserTime: Long = 60000
    const val joinSessionTimeWindow: Long = 60000

    /**
     * const values are inlined where they are used, so changing a switch takes effect only after
     * everything that uses it is rebuilt.
     */
    const val terminateSessionWithFlipbackSwitch = true
    const val allowOffDnDAtNotification = true
    const val offlineSelfTimeout = true
    const val isPresenceTimerEnabled = true
    const val offlineUserRemovingFeature = true
    const val broadcastAllowed = true
    const val joinSessions = true
    const val cleanInvalidatedMessages = true
    const val dndLogic = true
    const val touchAnyBreaksTheSession = false
    const val sessionTerminationOnOnResume = false
    const val debug = false
}
