/*
 * Tests the session lifecycle against a local SessionServer that runs on its own thread. The tests
 * cover starting a session and ending it from the switch, from another phone through the watchdog,
 * in the background, offline or with the home button. They also cover the rules for joining,
 * starting and merging sessions between peers. waitFor polls until the server's answers have
 * reached the main looper.
 */
package com.zenvotor.weflip

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.server.SessionServer
import com.zenvotor.weflip.utils.AppState
import com.zenvotor.weflip.utils.Config
import com.zenvotor.weflip.utils.StatusChkService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SessionTest : PhoneHarness() {
    /**
     * Port 0 lets the system pick a free port, which is read back from server.port once the server
     * has started.
     */
    private val server = SessionServer(0)

    @Before
    fun startServer() {
        server.start()
        // Config.serverUrl is global, so it is pointed at this test's server before the activity
        // launches.
        Config.serverUrl = "http://localhost:${server.port}"
    }

    @After
    fun stopServer() = server.stop()

    private val state get() = appManager.dataManager!!.getAppState()
    private val sessionLabel get() = activity.findViewById<TextView>(R.id.session).text.toString()

    /** At discovery with a waiting peer, the switch on starts a session with the server's id. */
    private fun startSession(): Peer {
        launchToDiscovery()
        val bob = peer("Bob")
        bob.publish { status = USER_STATUS.WAIT_FOR_JOINERS }
        click(R.id.sessionSwitch)
        // The label changes from "-" to the server's 8-character id once the start request has
        // been answered.
        waitFor { sessionLabel.length == 8 }
        return bob
    }

    @Test
    fun theSwitchStartsASessionThatThePeerSees() {
        val bob = startSession()
        assertEquals(AppState.inSession, state)
        // While in a session, the interruption filter blocks all notifications.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)
        val seen = bob.received.last()
        assertEquals(USER_STATUS.SESSION_STARTED, seen.status)
        assertEquals(sessionLabel, seen.sessionId)
    }

    @Test
    fun theSwitchBackEndsTheSession() {
        startSession()
        // The service is created from the intent the activity started.
        val service = Robolectric.buildService(StatusChkService::class.java, shadowOf(activity).nextStartedService).create()
        // Three screen-on broadcasts are sent during the session, and the end page later reports 2
        // peeks.
        repeat(3) { context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)) }
        idle()
        click(R.id.sessionSwitch)
        // Switching off ends the session and moves to page 7. The test then waits until the
        // server's session length has filled in the time text.
        assertEquals(7, pager.currentItem)
        waitFor { text(R.id.textTimeInfo) != context.getString(R.string.msg_session_length, "") }
        assertEquals(context.getString(R.string.msg_session_ended_by, "Ann"), text(R.id.textEndUser))
        assertEquals(context.getString(R.string.msg_session_length, "00:00:00"), text(R.id.textTimeInfo))
        assertEquals(context.getString(R.string.msg_session_peeks, "2"), text(R.id.textPeekInfo))
        // Ending the session restores the interruption filter to all.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
        service.destroy()
    }

    /** Another phone ends the session at the server. */
    private fun endAtServer(name: String) {
        // The session end is posted with the current label as the id, the ending user's name and
        // the current time.
        val end = URL("${Config.serverUrl}/session/end?sessionId=$sessionLabel&name=$name&time=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection
        end.requestMethod = "POST"
        assertEquals(200, end.responseCode)
    }

    @Test
    fun anEndByAnotherPhoneIsFoundByTheWatchdog() {
        startSession()
        endAtServer("Bob")
        // One watchdog period triggers the check that finds the end recorded by Bob.
        idleFor(Config.sessionWatchdogTimerPeriod)
        waitFor { state == AppState.sessionEnd }
        assertEquals(7, pager.currentItem)
        assertEquals(context.getString(R.string.msg_session_ended_by, "Bob"), text(R.id.textEndUser))
    }

    @Test
    fun anEndFoundInTheBackgroundIsNotifiedAndShownOnReturn() {
        startSession()
        endAtServer("Bob")
        // With the activity stopped, the end found by the watchdog is reported as a notification.
        // Returning to the app shows page 7 and removes that notification.
        controller.pause().stop()
        idleFor(Config.sessionWatchdogTimerPeriod)
        waitFor { shadowOf(notificationManager).allNotifications.size == 1 }
        controller.restart().resume()
        idle()
        assertEquals(7, pager.currentItem)
        assertEquals(context.getString(R.string.msg_session_ended_by, "Bob"), text(R.id.textEndUser))
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun goingOfflineInASessionEndsItAfterTheTimeout() {
        startSession()
        setOnline(false)
        // After the offline window has passed, the session ends and is credited to the phone's own
        // user.
        idleFor(Config.offlineTerminationTimeWindow)
        assertEquals(AppState.sessionEnd, state)
        assertEquals(context.getString(R.string.msg_session_ended_by, "Ann"), text(R.id.textEndUser))
    }

    @Test
    fun theHomeButtonEndsTheSessionWithANotification() {
        startSession()
        // userLeaving is what the home button triggers. It ends the session at once and posts one
        // notification.
        controller.userLeaving()
        idle()
        assertEquals(AppState.sessionEnd, state)
        assertEquals(1, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun restartReturnsToDiscoveryWithACleanSession() {
        startSession()
        click(R.id.sessionSwitch)
        // Restart returns to page 6 with the session id cleared, the label back at "-" and the
        // user idle.
        click(R.id.btnRestart)
        assertEquals(6, pager.currentItem)
        assertEquals(AppState.discovery, state)
        assertEquals("-", sessionLabel)
        assertEquals("", appManager.dataManager!!.getSessionId())
        assertEquals(USER_STATUS.IDLE, appManager.dataManager!!.getUserStatus())
    }

    /** At discovery with an idle peer, the switch on waits for joiners. */
    private fun waitForJoiners(bob: Peer): Peer {
        launchToDiscovery()
        bob.publish()
        click(R.id.sessionSwitch)
        assertEquals(AppState.waitForJoiners, state)
        return bob
    }

    @Test
    fun aWaitingPhoneJoinsAStartedSession() {
        // A waiting phone that sees a SESSION_STARTED peer joins that peer's session and shows its
        // id.
        waitForJoiners(peer("Bob")).publish { status = USER_STATUS.SESSION_STARTED; sessionId = "s1"; sessionStarted = "1" }
        assertEquals(AppState.inSession, state)
        assertEquals("s1", sessionLabel)
    }

    @Test
    fun theSwitchJoinsOnlyASessionStartedWithinTheWindow() {
        launchToDiscovery()
        val bob = peer("Bob")
        // The peer's session started twice the join window ago, so the switch starts a fresh
        // 8-character session instead. After a restart, a just-started session from the same peer
        // is joined.
        val stale = System.currentTimeMillis() - 2 * Config.joinSessionTimeWindow
        bob.publish { status = USER_STATUS.SESSION_STARTED; sessionId = "old"; sessionStarted = stale.toString() }
        click(R.id.sessionSwitch)
        waitFor { sessionLabel.length == 8 }
        click(R.id.sessionSwitch)
        click(R.id.btnRestart)
        bob.publish { sessionId = "new"; sessionStarted = System.currentTimeMillis().toString() }
        click(R.id.sessionSwitch)
        assertEquals("new", sessionLabel)
    }

    @Test
    fun onlyAWaitingPeerWithALowerUuidMakesThisPhoneStart() {
        // A waiting peer with uuid "~" leaves the phone waiting, while one with uuid "0" makes it
        // start a session. The server's id then follows.
        waitForJoiners(peer("Zed", uuid = "~")).publish { status = USER_STATUS.WAIT_FOR_JOINERS }
        assertEquals(AppState.waitForJoiners, state)
        peer("Al", uuid = "0").publish { status = USER_STATUS.WAIT_FOR_JOINERS }
        assertEquals(AppState.inSession, state)
        waitFor { sessionLabel.length == 8 }
    }

    @Test
    fun aSessionMergesOnlyIntoAnOlderOne() {
        val bob = startSession()
        // "9" followed by the current time is later than this phone's start, so no merge happens.
        // The peer's session starting at "1" is older and is merged into.
        bob.publish { status = USER_STATUS.SESSION_STARTED; sessionId = "newer"; sessionStarted = "9" + System.currentTimeMillis() }
        assertTrue(sessionLabel.length == 8)
        bob.publish { status = USER_STATUS.SESSION_STARTED; sessionId = "older"; sessionStarted = "1" }
        assertEquals("older", sessionLabel)
        assertEquals(AppState.inSession, state)
    }

    @Test
    fun aLoneWaitingPhoneReturnsToDiscovery() {
        waitForJoiners(peer("Bob"))
        // A waiting phone that no one joins within autoUnlockTimer returns to discovery with the
        // switch off.
        idleFor(Config.autoUnlockTimer)
        assertEquals(AppState.discovery, state)
        assertTrue(!(view(R.id.sessionSwitch) as android.widget.CompoundButton).isChecked)
    }
}
