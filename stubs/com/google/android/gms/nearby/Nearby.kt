// Stand-in for Google Play services' Nearby entry point (play-services-nearby, not served here).
// Its Messages work in-process: a message published by one connected client reaches the listeners
// of every other connected client, now and when they subscribe later, and unpublishing reports it
// lost to them. So a test or a run can be a second phone with a client of its own. Publications
// and subscriptions expire after Nearby's default time to live, 300 s, and their callbacks say so.
// Every result and listener call arrives on the main looper.
package com.google.android.gms.nearby

import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.PublishOptions
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.google.android.gms.nearby.messages.Messages as MessagesApi

/**
 * MESSAGES_API is a bare Any here, whereas Nearby's is an Api object passed to
 * GoogleApiClient.Builder.addApi, and Messages never calls into the Google Play services app.
 */
object Nearby {
    @JvmField
    val MESSAGES_API = Any()

    @JvmField
    val Messages: MessagesApi = InProcessMessages

    private object InProcessMessages : MessagesApi {
        private val published = LinkedHashMap<GoogleApiClient, MutableList<Message>>()
        private val listeners = LinkedHashMap<GoogleApiClient, MutableList<MessageListener>>()
        private const val TTL_MILLIS = 300_000L

        private fun post(call: () -> Unit) {
            Handler(Looper.getMainLooper()).post(call)
        }

        private fun expire(call: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed(call, TTL_MILLIS)
        }

        private fun lost(client: GoogleApiClient, message: Message) {
            ofOthers(listeners, client).forEach { post { it.onLost(message) } }
        }

        // runs the action when the client is connected, and reports the outcome
        private fun result(client: GoogleApiClient, action: () -> Unit): PendingResult<Status> {
            // The action runs and the status is fixed within this call, whereas Google Play
            // services sends the request to its app and the status comes back later.
            val status = if (client.isConnected) {
                action()
                Status(CommonStatusCodes.SUCCESS)
            } else {
                Status(CommonStatusCodes.API_NOT_CONNECTED)
            }
            return object : PendingResult<Status>() {
                override fun setResultCallback(callback: ResultCallback<in Status>) {
                    post { callback.onResult(status) }
                }
            }
        }

        private fun <T> ofOthers(map: Map<GoogleApiClient, List<T>>, client: GoogleApiClient): List<T> =
            map.filterKeys { it !== client && it.isConnected }.values.flatten()

        override fun publish(client: GoogleApiClient, message: Message, options: PublishOptions) = result(client) {
            published.getOrPut(client) { ArrayList() }.add(message)
            ofOthers(listeners, client).forEach { post { it.onFound(message) } }
            expire {
                if (published[client]?.removeAll { it === message } == true) {
                    lost(client, message)
                    options.callback?.onExpired()
                }
            }
        }

        override fun unpublish(client: GoogleApiClient, message: Message) = result(client) {
            if (published[client]?.remove(message) == true) lost(client, message)
        }

        override fun subscribe(client: GoogleApiClient, listener: MessageListener, options: SubscribeOptions) =
            result(client) {
                listeners.getOrPut(client) { ArrayList() }.add(listener)
                ofOthers(published, client).forEach { post { listener.onFound(it) } }
                expire {
                    if (listeners[client]?.remove(listener) == true) options.callback?.onExpired()
                }
            }

        override fun unsubscribe(client: GoogleApiClient, listener: MessageListener) = result(client) {
            listeners[client]?.remove(listener)
        }
    }
}
