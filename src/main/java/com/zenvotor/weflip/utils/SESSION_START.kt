/*
 * Declares three values in order, so their ordinals run idle 0, initialise 1, sessionIdBroadcast
 * 2.
 */
package com.zenvotor.weflip.utils

/**
 * Progress of broadcasting a new session's id.
 */
enum class SESSION_START {
    idle,
    initialise,
    sessionIdBroadcast
}
