// Stand-in for Google Play services' Nearby Messages (play-services-nearby, not served here):
// Message, MessageListener, the options with their expiry callbacks and the Messages interface.
// Nearby.Messages implements it in-process.
package com.google.android.gms.nearby.messages

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

/**
 * Compares by content alone and takes content of any size, whereas Nearby's Message also holds a
 * namespace and type, compares those too, and rejects content over MAX_CONTENT_SIZE_BYTES.
 */
class Message(val content: ByteArray) {
    override fun equals(other: Any?): Boolean = other is Message && content.contentEquals(other.content)

    override fun hashCode(): Int = content.contentHashCode()
}

/**
 * Nearby's listener also has onDistanceChanged and onBleSignalChanged.
 */
abstract class MessageListener {
    open fun onFound(message: Message) {}

    open fun onLost(message: Message) {}
}

abstract class PublishCallback {
    open fun onExpired() {}
}

abstract class SubscribeCallback {
    open fun onExpired() {}
}

class PublishOptions private constructor(val callback: PublishCallback?) {
    class Builder {
        private var callback: PublishCallback? = null

        fun setCallback(callback: PublishCallback): Builder {
            this.callback = callback
            return this
        }

        fun build(): PublishOptions = PublishOptions(callback)
    }
}

class SubscribeOptions private constructor(val callback: SubscribeCallback?) {
    class Builder {
        private var callback: SubscribeCallback? = null

        fun setCallback(callback: SubscribeCallback): Builder {
            this.callback = callback
            return this
        }

        fun build(): SubscribeOptions = SubscribeOptions(callback)
    }
}

interface Messages {
    fun publish(client: GoogleApiClient, message: Message, options: PublishOptions): PendingResult<Status>

    fun unpublish(client: GoogleApiClient, message: Message): PendingResult<Status>

    fun subscribe(client: GoogleApiClient, listener: MessageListener, options: SubscribeOptions): PendingResult<Status>

    fun unsubscribe(client: GoogleApiClient, listener: MessageListener): PendingResult<Status>
}
