/*
 * Tests the discovery page as peers publish over Nearby. It checks how the list of users and the
 * status text follow peer messages, how stale or invalid peers are dropped, how presence is
 * answered and republished, and the offline behaviour. Names are read from AppManager's list, and
 * the phone's own user always comes first.
 */
package com.zenvotor.weflip

import android.view.MotionEvent
import android.widget.CompoundButton

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.utils.AppState
import com.zenvotor.weflip.utils.Config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest : PhoneHarness() {

    private fun names() = appManager.getNearbyDevicesArrayList().map { it.username }

    @Test
    fun peersAreAddedAndRemovedFromTheList() {
        launchToDiscovery()
        assertEquals(context.getString(R.string.msg_discovery_status_not_joined), text(R.id.txtStatus))
        // With only the phone's own user listed, the session switch is disabled.
        assertTrue(!view(R.id.sessionSwitch).isEnabled)

        val bob = peer("Bob")
        bob.publish()
        assertEquals(listOf("Ann", "Bob"), names())
        assertEquals(context.getString(R.string.msg_discovery_status_when_all_ready), text(R.id.txtStatus))
        assertTrue(view(R.id.sessionSwitch).isEnabled)

        // A message with the same uuid replaces the entry, so the renamed peer stays in one place.
        bob.publish { username = "Bobby" }
        assertEquals(listOf("Ann", "Bobby"), names())

        // An INACTIVE status removes the peer, and with no one else nearby the status text returns
        // to "not joined".
        bob.publish { status = USER_STATUS.INACTIVE }
        assertEquals(listOf("Ann"), names())
        assertEquals(context.getString(R.string.msg_discovery_status_not_joined), text(R.id.txtStatus))
    }

    @Test
    fun aPeerThatStopsPublishingIsDropped() {
        launchToDiscovery()
        // Bob's timestamp is backdated 5 s past the offline-removal time. He is still listed at
        // first and is dropped on the next presence timer tick, while the fresh Cid stays.
        peer("Bob").publish { lastUpdated -= Config.discoveryListOfflineRemoveTime + 5000 }
        peer("Cid").publish()
        assertEquals(listOf("Ann", "Bob", "Cid"), names())
        idleFor(Config.presenceTimerPeriod)
        assertEquals(listOf("Ann", "Cid"), names())
    }

    @Test
    fun invalidMessagesAreIgnored() {
        launchToDiscovery()
        // A message with an empty uuid and one with lastUpdated 0 are both rejected.
        peer("Nobody", uuid = "").publish()
        peer("Old").publish { lastUpdated = 0 }
        assertEquals(listOf("Ann"), names())
    }

    @Test
    fun anExpiredSubscriptionIsRenewed() {
        launchToDiscovery()
        // past Nearby's time to live
        idleFor(301_000)
        peer("Bob").publish()
        assertEquals(listOf("Ann", "Bob"), names())
    }

    @Test
    fun aBroadcastRequestIsAnsweredWithPresence() {
        launchToDiscovery()
        val bob = peer("Bob")
        val before = bob.received.size
        // A broadcast request of "1" makes the phone publish its presence again, so Bob receives
        // another message from Ann.
        bob.publish { broadcastRequest = "1" }
        assertTrue(bob.received.size > before)
        assertEquals("Ann", bob.received.last().username)
    }

    @Test
    fun offlineAndBackOnline() {
        launchToDiscovery()
        val bob = peer("Bob")
        bob.publish()
        setOnline(false)
        assertEquals(context.getString(R.string.msg_discovery_info_offline), text(R.id.txtInfo))
        assertEquals(context.getString(R.string.msg_discovery_status_offline), text(R.id.txtStatus))
        val sessionSwitch = view(R.id.sessionSwitch)
        // The switch is tapped with raw down and up touch events. While offline it stays
        // unchecked, and the app stays in discovery.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            sessionSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        idle()
        assertFalse((sessionSwitch as CompoundButton).isChecked)
        assertEquals(AppState.discovery, appManager.dataManager!!.getAppState())

        val before = bob.received.size
        // Coming back online republishes the phone's user and restores the ready status text.
        setOnline(true)
        assertTrue(bob.received.size > before)
        assertEquals(context.getString(R.string.msg_discovery_status_when_all_ready), text(R.id.txtStatus))
    }

    @Test
    fun quittingTellsThePeers() {
        launchToDiscovery()
        val bob = peer("Bob")
        // Destroying the activity publishes the user as INACTIVE, so peers can drop it.
        controller.pause().stop().destroy()
        idle()
        assertEquals(USER_STATUS.INACTIVE, bob.received.last().status)
        assertEquals("Ann", bob.received.last().username)
    }
}
