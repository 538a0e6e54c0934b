/*
 * Lists the statuses a User can have; a new User starts as INACTIVE.
 */
package com.zenvotor.weflip.data

enum class USER_STATUS {
    INACTIVE,
    IDLE,
    WAIT_FOR_JOINERS,
    SESSION_STARTED,
    SESSION_ENDED
}
