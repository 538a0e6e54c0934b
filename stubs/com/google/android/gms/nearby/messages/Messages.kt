// Stand-in for Google Play services' Nearby Messages (play-services-nearby, not served here):
// Message, MessageListener and the Messages interface. Nearby.Messages implements it in-process.
package com.google.android.gms.nearby.messages

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

class Message(val content: ByteArray) {
    override fun equals(other: Any?): Boolean = other is Message && content.contentEquals(other.content)

    override fun hashCode(): Int = content.contentHashCode()
}

abstract class MessageListener {
    open fun onFound(message: Message) {}

    open fun onLost(message: Message) {}
}

interface Messages {
    fun publish(client: GoogleApiClient, message: Message): PendingResult<Status>

    fun unpublish(client: GoogleApiClient, message: Message): PendingResult<Status>

    fun subscribe(client: GoogleApiClient, listener: MessageListener): PendingResult<Status>

    fun unsubscribe(client: GoogleApiClient, listener: MessageListener): PendingResult<Status>
}
