/*
 * Tests DataManager under Robolectric with the real application context. The tests cover
 * validation of peer messages, the nearby-user list and the oldest started session, peek counting,
 * and longest-session bookkeeping. The last test builds a second DataManager that restores saved
 * state, to show the values were persisted.
 */
package com.zenvotor.weflip

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.data.User
import com.zenvotor.weflip.utils.Config
import com.zenvotor.weflip.utils.DataManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own DataManager, and
     * restoreInstanceState runs before any use.
     */
    private val data = DataManager(RuntimeEnvironment.getApplication()).apply { restoreInstanceState() }

    /**
     * The uuid doubles as the user name. lastUpdated defaults to now, so only an explicit stale
     * time can fail the age check.
     */
    private fun user(uuid: String, status: USER_STATUS = USER_STATUS.IDLE, sessionId: String = "",
                     sessionStarted: String = "", lastUpdated: Long = data.getTimeStamp()) =
        User.build(uuid, uuid, status, lastUpdated, sessionId, sessionStarted, "", "", "")

    @Test
    fun validation() {
        assertTrue(data.validateUserMessage(user("a")))
        assertFalse(data.validateUserMessage(user("")))
        assertFalse(data.validateUserMessage(user(data.getUserUuid())))
        // A message 1000 ms older than Config.invalidateUserTime is rejected.
        assertFalse(data.validateUserMessage(user("a", lastUpdated = data.getTimeStamp() - Config.invalidateUserTime - 1000)))
        // Once s1 is saved as the last session id, a peer announcing SESSION_STARTED with s1 is
        // refused, while the same message with s2 passes.
        data.setSessionId("s1")
        data.saveLastSessionId()
        assertFalse(data.validateUserMessage(user("a", USER_STATUS.SESSION_STARTED, "s1")))
        assertTrue(data.validateUserMessage(user("a", USER_STATUS.SESSION_STARTED, "s2")))
    }

    @Test
    fun waitingUsersAndTheOldestStartedSession() {
        data.addPhoneUserToList()
        data.setUserState(USER_STATUS.WAIT_FOR_JOINERS)
        // With no started session known, the result is a pair of empty strings.
        assertEquals(Pair("", ""), data.getOldestStartedSession())
        for (peer in listOf(user("i"), user("w", USER_STATUS.WAIT_FOR_JOINERS),
                user("new", USER_STATUS.SESSION_STARTED, "s2", "200"), user("old", USER_STATUS.SESSION_STARTED, "s1", "100"))) {
            data.addOrUpdateNearbyUser(peer.toMessage())
        }
        assertEquals(4, data.getDiscoveryUserNumber())
        assertEquals(3, data.getWaitingUserNumber())
        // The oldest session is picked by sessionStarted, so "100" wins over "200".
        assertEquals(Pair("s1", "100"), data.getOldestStartedSession())

        // Re-sending "old" as idle leaves the count at 4, so a known uuid is updated in place
        // rather than added. The oldest started session then falls back to s2.
        data.addOrUpdateNearbyUser(user("old").toMessage())
        assertEquals(4, data.getDiscoveryUserNumber())
        assertEquals(Pair("s2", "200"), data.getOldestStartedSession())
        data.removeNearbyUser(user("new"))
        assertEquals(1, data.getWaitingUserNumber())
    }

    @Test
    fun peeksCountOnlyWhileCounting() {
        // This peek comes before counting is switched on and is not counted, which is why the
        // total is 2.
        data.addPeek()
        data.setPeekCounting(true)
        data.addPeek()
        data.addPeek()
        assertEquals(2, data.getPeeks())
        data.peekReset()
        assertEquals(0, data.getPeeks())
    }

    @Test
    fun theLongestSessionKeepsItsPeeksInEitherOrderAndIsSaved() {
        // peeks first, then the length from the server
        data.setUserRecentPeeks(3)
        // 65000 ms is 1 minute 5 seconds, so the result is "00:01:05". The peeks set just before
        // are kept with this new longest session.
        assertEquals("00:01:05", data.calculateSessionTimeString("65000"))
        assertEquals("00:01:05", data.getLongestSession())
        assertEquals("3", data.getUserLongestSessionPeeksString())

        data.clearUserSessionData()
        // A 5-second session is shorter, so the longest stays at 1:05 even when its peeks arrive
        // afterwards.
        data.calculateSessionTimeString("5000")
        data.setUserRecentPeeks(1)
        assertEquals("00:01:05", data.getLongestSession())

        // the length from a ping first, then the peeks
        data.clearUserSessionData()
        // 3725000 ms is 3600000 + 120000 + 5000, which gives "01:02:05". The peeks set afterwards,
        // 7, attach to it.
        data.calculateSessionTimeString("3725000")
        data.setUserRecentPeeks(7)
        assertEquals("01:02:05", data.getLongestSession())

        // A fresh DataManager restores the same longest session, its peeks and the uuid, so all
        // three are persisted.
        val restored = DataManager(RuntimeEnvironment.getApplication()).apply { restoreInstanceState() }
        assertEquals("01:02:05", restored.getLongestSession())
        assertEquals("7", restored.getUserLongestSessionPeeksString())
        assertEquals(data.getUserUuid(), restored.getUserUuid())
    }
}
