/*
 * Turns each asynchronous result into a call on AppManager through the nullable m_appManager, so a
 * result that arrives with no manager set is dropped. initialise must run first: until it has
 * built the GoogleApiClient, subscribe, publishPresence and unpublishMessage return without doing
 * anything. Publishing keeps one presence live by unpublishing the message AppManager stored last,
 * then storing and publishing the new one. Server calls share one lazily made Volley queue and
 * send their parameters in the query string of URLs built on Config.serverUrl.
 */
package com.zenvotor.weflip.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.PublishCallback
import com.google.android.gms.nearby.messages.PublishOptions
import com.google.android.gms.nearby.messages.SubscribeCallback
import com.google.android.gms.nearby.messages.SubscribeOptions

import com.zenvotor.weflip.R

import org.json.JSONObject

/**
 * Talks to the outside: Nearby Messages through the Google API client, the session server
 * through Volley, and the phone's Do-Not-Disturb mode and notifications. Results go to AppManager.
 */
class CommunicationManager(context: Context, activity: FragmentActivity) {
    private val m_context = context
    private val m_activity = activity

    // AppManager builds this object after it has registered itself, so callbacks that arrive
    // before setAppManager still find it.
    private var m_appManager: AppManager? = AppManager.instance
    /**
     * Null until initialise runs; every Nearby call checks it and returns when it is null.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Made on the first server request by checkVolleyRequestqueue and reused afterwards.
     */
    private var requestQueue: RequestQueue? = null
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The same listener object is used to subscribe and to unsubscribe, because Nearby identifies
     * a subscription by its listener.
     */
    private val messageListener = object : MessageListener() {
        override fun onFound(message: Message) {
            m_appManager?.onMessageReceived(message)
        }

        override fun onLost(message: Message) {
            m_appManager?.onMessageLost(message)
        }
    }

    /**
     * Built once and shared by every publish, so expiry of any published presence reaches the same
     * AppManager callback.
     */
    private val publishOptions = PublishOptions.Builder().setCallback(object : PublishCallback() {
        override fun onExpired() {
            m_appManager?.onMessagePublishingExpired()
        }
    }).build()

    /**
     * Built once and shared by every subscribe, so subscription expiry always reaches
     * onMessageSubscriptionExpired.
     */
    private val subscribeOptions = SubscribeOptions.Builder().setCallback(object : SubscribeCallback() {
        override fun onExpired() {
            m_appManager?.onMessageSubscriptionExpired()
        }
    }).build()

    /**
     * Replaces the manager taken from AppManager.instance at construction; later callbacks go to
     * this one.
     */
    fun setAppManager(appManager: AppManager) {
        m_appManager = appManager
    }

    // Nearby

    fun initialise() {
        // Registers only the Nearby Messages API. Connection outcomes go to AppManager through the
        // callbacks below.
        googleApiClient = GoogleApiClient.Builder(m_context)
            .addApi(Nearby.MESSAGES_API)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) {
                    m_appManager?.onGoogleApiClientConnected(bundle)
                }

                override fun onConnectionSuspended(cause: Int) {
                    m_appManager?.onGoogleApiClientConnectionSuspended(cause)
                }
            })
            .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                override fun onConnectionFailed(result: ConnectionResult) {
                    m_appManager?.onGoogleApiClientConnectionFailed(result)
                }
            })
            .build()
        // connect is asynchronous. Until onConnected arrives, isGoogleAPIConnected returns false.
        googleApiClient!!.connect()
    }

    /**
     * Also false when initialise has not run.
     */
    fun isGoogleAPIConnected(): Boolean = googleApiClient?.isConnected == true

    fun reconnectGoogleAPI() {
        // Has no effect before initialise.
        googleApiClient?.reconnect()
    }

    fun subscribe() {
        val client = googleApiClient ?: return
        // The result callback reports whether the subscription was set up. Found and lost messages
        // arrive later through messageListener.
        Nearby.Messages.subscribe(client, messageListener, subscribeOptions).setResultCallback { status ->
            if (status.isSuccess) {
                m_appManager?.onMessageSubscriptionSuccess()
            } else {
                m_appManager?.onMessageSubscriptionFailed()
            }
        }
    }

    fun unsubscribe() {
        val client = googleApiClient ?: return
        // No result is reported for unsubscribing.
        Nearby.Messages.unsubscribe(client, messageListener)
    }

    /**
     * Replaces the presence published last with the given one.
     */
    fun publishPresence(message: Message) {
        val client = googleApiClient ?: return
        // The old message is unpublished and the new one stored before publish is called, so even
        // a failed publish leaves the new message as the one to remove next time.
        m_appManager?.getLastMessage()?.let { unpublishMessage(it) }
        m_appManager?.setLastMessage(message)
        Nearby.Messages.publish(client, message, publishOptions).setResultCallback { status ->
            if (status.isSuccess) {
                m_appManager?.onMessagePublishingSuccessful()
            } else {
                m_appManager?.onMessagePublishingFailed()
            }
        }
    }

    fun unpublishMessage(message: Message) {
        val client = googleApiClient ?: return
        // Nearby matches the message to unpublish by its content, so this must be the same message
        // that was published.
        Nearby.Messages.unpublish(client, message)
    }

    // Do-Not-Disturb and notifications

    fun checkDnDSettings(): Boolean = notificationManager.isNotificationPolicyAccessGranted

    fun setDnD(on: Boolean) {
        // Without notification-policy access, setInterruptionFilter throws a SecurityException, so
        // the call is skipped. on selects INTERRUPTION_FILTER_NONE, which silences everything; off
        // restores INTERRUPTION_FILTER_ALL.
        if (checkDnDSettings()) {
            notificationManager.setInterruptionFilter(
                if (on) NotificationManager.INTERRUPTION_FILTER_NONE else NotificationManager.INTERRUPTION_FILTER_ALL)
        }
    }

    fun showNotification() {
        // Channels exist only from API 26. Creating a channel whose id already exists only updates
        // it, so repeated calls are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                m_context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(m_context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(m_context.getString(R.string.app_name))
            .setContentText(m_context.getString(R.string.msg_notification_session_ended))
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, each new notification replaces the previous one, and
        // removeLastNotification can always cancel it.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun removeLastNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * True in STARTED and RESUMED, so a visible but paused activity counts as foreground.
     */
    fun appInForeground(): Boolean = m_activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    // the session server

    fun checkVolleyRequestqueue() {
        if (requestQueue == null) {
            // Created once per instance; later calls reuse the same queue.
            requestQueue = Volley.newRequestQueue(m_context)
        }
    }

    /**
     * The URL is Config.serverUrl plus path, with params appended as encoded query parameters even
     * for POST, and no JSON body is sent. For example, callPing("s1", "n1", "u1") requests
     * serverUrl/session/ping?sessionId=s1&name=n1&uuid=u1.
     */
    private fun serverRequest(method: Int, path: String, params: Map<String, String>,
                              onResponse: (JSONObject) -> Unit, onError: (String) -> Unit) {
        checkVolleyRequestqueue()
        val uri = Uri.parse(Config.serverUrl + path).buildUpon()
        params.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        // Volley delivers both callbacks on the main thread, and the error reaches onError only as
        // its toString text.
        requestQueue!!.add(JsonObjectRequest(method, uri.build().toString(), null,
            { response -> onResponse(response) },
            { error -> onError(error.toString()) }))
    }

    fun getNewSession() {
        // Reads the new id from the sessionId field of the JSON response.
        serverRequest(Request.Method.GET, "/session/new", emptyMap(),
            { m_appManager?.onNewSessionRequestSuccessful(it.getString("sessionId")) },
            { m_appManager?.onNewSessionRequestFailed() })
    }

    fun callPing(sessionId: String, name: String, uuid: String) {
        // Reports a successful ping before checking whether the session has ended, so both
        // callbacks can fire for one response.
        serverRequest(Request.Method.GET, "/session/ping",
            mapOf("sessionId" to sessionId, "name" to name, "uuid" to uuid),
            { response ->
                m_appManager?.onPingSuccessful()
                // ended by another phone
                if (response.getBoolean("ended")) {
                    val endUser = response.getString("name")
                    val length = response.getString("length")
                    // Chooses the end path by whether the activity is at least STARTED at the
                    // moment the response arrives.
                    if (appInForeground()) {
                        m_appManager?.endSessionByPingForeground(endUser, length)
                    } else {
                        m_appManager?.endSessionByPingBackground(endUser, length)
                    }
                }
            },
            { m_appManager?.onPingFailed() })
    }

    fun postEndOfTheSession(name: String, sessionId: String, time: String) {
        // The sessionId passed in is handed back to onEndOfSessionRequestSuccessful along with the
        // length the server returns.
        serverRequest(Request.Method.POST, "/session/end",
            mapOf("sessionId" to sessionId, "name" to name, "time" to time),
            { m_appManager?.onEndOfSessionRequestSuccessful(sessionId, it.getString("length")) },
            { m_appManager?.onEndOfSessionRequestFailed(it) })
    }

    /**
     * Succeeds once the server knows the session's length.
     */
    fun getEndOfSessionTime(sessionId: String) {
        serverRequest(Request.Method.GET, "/session/length", mapOf("sessionId" to sessionId),
            { response ->
                val length = response.getString("length")
                // An empty length goes to the same failure callback as a network error, so
                // AppManager cannot tell the two apart.
                if (length.isNotEmpty()) {
                    m_appManager?.onGetSessionLengthSuccessful(length, response.getString("name"))
                } else {
                    m_appManager?.onGetSessionLengthRequestFailed()
                }
            },
            { m_appManager?.onGetSessionLengthRequestFailed() })
    }

    companion object {
        /**
         * The channel id is used on API 26 and later; NOTIFICATION_ID is the single slot that
         * every session-ended notification shares.
         */
        private const val CHANNEL_ID = "session"
        private const val NOTIFICATION_ID = 1
    }
}
