/*
 * A base class for tests that launch MainActivity through a Robolectric controller. Tests drive
 * the current pager page by view id and idle the main looper after each step, so queued work has
 * run before asserts. Peers are extra GoogleApiClients that publish a User over Nearby Messages
 * and record every message they find. After each test, the peers disconnect and a still-live
 * activity is paused, stopped and destroyed.
 */
package com.zenvotor.weflip

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.PublishOptions
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.data.User
import com.zenvotor.weflip.utils.AppManager

import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

import java.time.Duration

/**
 * Starts MainActivity as Android would and drives its pages; peers are second phones on the
 * Nearby stand-in.
 */
abstract class PhoneHarness {
    val context: Context = RuntimeEnvironment.getApplication()
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * This is only set by launch, so helpers that reach the activity need launch to have run
     * first.
     */
    lateinit var controller: ActivityController<MainActivity>
    private val peers = ArrayList<Peer>()

    val activity: MainActivity get() = controller.get()
    /**
     * The app manager is non-null only once the activity has been created.
     */
    val appManager: AppManager get() = activity.appManager!!
    val pager: ViewPager get() = activity.findViewById(R.id.viewpager)

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the looper's clock forward, which fires the timers due in that time.
     */
    fun idleFor(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    /** Idles the main looper until the condition holds, for answers from the server's thread. */
    fun waitFor(condition: () -> Boolean) {
        // 500 rounds with a 10 ms sleep give about 5 seconds before the test fails.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    fun launch(dndAccess: Boolean = true) {
        // Access is set before the activity is built, so its start-up sees the chosen DnD state.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(dndAccess)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun setOnline(online: Boolean) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online installs a connected Wi-Fi network. Offline clears the active network to null.
        shadowOf(manager).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        // The connectivity broadcast lets the app's receivers notice the change.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    fun page(index: Int): Fragment = (pager.adapter as AppViewPagerAdapter).getItem(index)

    /**
     * Views are looked up in the root view of the fragment that the adapter returns for the
     * current item, so only the visible page is searched.
     */
    fun view(id: Int): View = page(pager.currentItem).requireView().findViewById(id)

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    /** First start, through every page, to discovery. */
    fun launchToDiscovery(name: String = "Ann") {
        launch()
        repeat(3) { click(R.id.btnNext) }
        (view(R.id.nameInput) as TextView).text = name
        click(R.id.btnNext)
        click(R.id.btnNext)
    }

    /**
     * The default uuid starts with '~', which sorts after ASCII letters and digits.
     */
    fun peer(name: String, uuid: String = "~$name"): Peer = Peer(name, uuid).also { peers.add(it) }

    @After
    fun quit() {
        peers.forEach { it.client.disconnect() }
        // Tests that already destroyed the activity are not torn down twice.
        if (this::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** A second phone: publishes its user and keeps what it receives. */
    inner class Peer(name: String, uuid: String) {
        val client: GoogleApiClient = GoogleApiClient.Builder(context).addApi(Nearby.MESSAGES_API).build()
        /**
         * lastUpdated starts at 0 and is set to the current time on each publish.
         */
        val user = User.build(uuid, name, USER_STATUS.IDLE, 0, "", "", "", "", "")
        val received = ArrayList<User>()
        private var last: Message? = null

        init {
            client.connect()
            idle()
            // Every message found, including the phone's own publications, is decoded and appended
            // to received.
            Nearby.Messages.subscribe(client, object : MessageListener() {
                override fun onFound(message: Message) {
                    received.add(User.toUser(message))
                }
            }, SubscribeOptions.Builder().build())
            idle()
        }

        fun publish(change: User.() -> Unit = {}) {
            // The timestamp is set before the change block, so a test can still backdate or zero
            // it.
            user.lastUpdated = System.currentTimeMillis()
            user.change()
            // The previous message is unpublished first, so only the latest version of the peer is
            // visible.
            last?.let { Nearby.Messages.unpublish(client, it) }
            last = user.toMessage()
            Nearby.Messages.publish(client, last!!, PublishOptions.Builder().build())
            idle()
        }
    }
}
