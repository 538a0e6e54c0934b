/*
 * DiscoveryFragment shows its session switch as on only in waitForJoiners and inSession.
 */
package com.zenvotor.weflip.utils

/**
 * Where the app is, from the first start to the end of a session.
 */
enum class AppState {
    appStart,
    connections,
    checkDnD,
    secondStartInit,
    discovery,
    waitForJoiners,
    inSession,
    sessionEnd,
    restartDiscovery
}
