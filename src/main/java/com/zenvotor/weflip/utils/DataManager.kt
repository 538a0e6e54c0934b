/*
 * Keeps the app's model in memory. The uuid, name, CTA flag, longest session and its peeks are
 * written to SharedPreferences whenever one of them changes. restoreInstanceState loads them, and
 * on the first start it creates and saves a uuid. The nearby list is keyed by uuid and may also
 * hold this phone's own user; counts filter that user out. Session end data arrives in steps: the
 * end user first, then the length from the server, and the longest-session record is checked again
 * whenever the length or the peeks arrive.
 */
package com.zenvotor.weflip.utils

import android.content.Context

import com.google.android.gms.nearby.messages.Message

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.data.User

import java.util.UUID

/**
 * Holds this phone's user, the users found nearby, the session data and the app state, and keeps
 * in SharedPreferences what must outlive the process.
 */
class DataManager(context: Context) {
    /**
     * A private preferences file shared by every DataManager instance in the process.
     */
    private val preferences = context.getSharedPreferences("weflip", Context.MODE_PRIVATE)

    // this phone is active while the app runs
    private val user = User().apply { status = USER_STATUS.IDLE }
    /**
     * getNearbyDevices returns this list itself, so callers and list adapters see and change the
     * same list.
     */
    private val nearbyDevices = ArrayList<User>()
    private var appState = AppState.appStart
    /**
     * In memory only; it is lost when the process ends.
     */
    private var lastMessage: Message? = null
    private var ctaDone = false

    private var sessionStartStatus = SESSION_START.idle
    private var sessionIdSent = false
    /**
     * In memory only, so a new process forgets which sessions this phone has left.
     */
    private val previousSessions = HashSet<String>()
    private var sessionTimeNeeded = false
    private var pingTerminatedSession = false
    private var lastSessionEndUser = ""
    private var lastSessionTimeString = ""

    private var peekCounting = false
    private var peeks = 0
    /**
     * peeks is the running count; recentPeeks is the count stored for the last session through
     * setUserRecentPeeks.
     */
    private var recentPeeks = 0
    /**
     * In milliseconds, like the session lengths that update it.
     */
    private var longestSession: Long = 0
    private var longestSessionPeeks = 0

    init {
        // getInstance returns the DataManager constructed most recently, or null before any has
        // been made.
        instance = this
    }

    fun getAppState(): AppState = appState

    fun setAppState(state: AppState) {
        appState = state
    }

    // this phone's user

    fun getUserName(): String = user.username

    fun setUserName(name: String) {
        user.username = name
        // Saved at once so the name outlives the process.
        saveInstanceState()
    }

    fun getUserUuid(): String = user.uuid

    fun getUserStatus(): USER_STATUS = user.status

    fun setUserState(status: USER_STATUS) {
        user.status = status
    }

    fun setUserStateToInvalid() {
        // The invalid state is stored as INACTIVE.
        setUserState(USER_STATUS.INACTIVE)
    }

    /**
     * A presence with a non-empty broadcast request asks the peers to publish theirs again.
     */
    fun setBroadcastRequest(flag: Boolean) {
        // true stores the current time in ms as text, so each request differs from the one before;
        // false clears it to an empty string.
        user.broadcastRequest = if (flag) getTimeStamp().toString() else ""
    }

    fun getPresenceMessage(): Message {
        // lastUpdated is stamped on every call, so a peer checking the message against
        // invalidateUserTime sees it as fresh.
        user.lastUpdated = getTimeStamp()
        return user.toMessage()
    }

    fun getTimeStamp(): Long = System.currentTimeMillis()

    fun setLastMessage(message: Message?) {
        lastMessage = message
    }

    fun getLastMessage(): Message? = lastMessage

    // saved state

    fun setCTADone() {
        ctaDone = true
        saveInstanceState()
    }

    /**
     * A second start needs both the CTA done and a saved name; if either is missing, the
     * first-start path applies.
     */
    fun secondStartDataCheck(): Boolean = ctaDone && user.username.isNotEmpty()

    fun saveInstanceState() {
        // All five values are written every time, whatever changed, and apply writes them to disk
        // asynchronously.
        preferences.edit()
            .putString(UUID_KEY, user.uuid)
            .putString(NAME_KEY, user.username)
            .putBoolean(CTA_DONE_KEY, ctaDone)
            .putLong(LONGEST_SESSION_KEY, longestSession)
            .putInt(LONGEST_SESSION_PEEKS_KEY, longestSessionPeeks)
            .apply()
    }

    fun restoreInstanceState() {
        // The !! holds because a non-null default is passed.
        user.uuid = preferences.getString(UUID_KEY, "")!!
        user.username = preferences.getString(NAME_KEY, "")!!
        ctaDone = preferences.getBoolean(CTA_DONE_KEY, false)
        longestSession = preferences.getLong(LONGEST_SESSION_KEY, 0)
        longestSessionPeeks = preferences.getInt(LONGEST_SESSION_PEEKS_KEY, 0)
        // An empty stored uuid marks the first start.
        if (user.uuid.isEmpty()) {
            // first start
            user.uuid = UUID.randomUUID().toString()
            saveInstanceState()
        }
    }

    // users nearby

    fun getNearbyDevices(): ArrayList<User> = nearbyDevices

    /**
     * A shallow copy: the list is new, but it holds the same User objects.
     */
    fun getNearbyDevicesListCopy(): ArrayList<User> = ArrayList(nearbyDevices)

    fun addPhoneUserToList() {
        // contains relies on User's equality, unlike the uuid matching used elsewhere in this
        // list.
        if (!nearbyDevices.contains(user)) nearbyDevices.add(user)
    }

    fun addOrUpdateNearbyUser(message: Message) {
        val received = User.toUser(message)
        // An update replaces the entry at its old index, so a known user keeps its place; a new
        // uuid is added at the end.
        val index = nearbyDevices.indexOfFirst { it.uuid == received.uuid }
        if (index < 0) nearbyDevices.add(received) else nearbyDevices[index] = received
    }

    fun removeNearbyUser(removed: User) {
        // Removes every entry with that uuid, including duplicates.
        nearbyDevices.removeAll { it.uuid == removed.uuid }
    }

    private fun otherUsers(): List<User> = nearbyDevices.filter { it.uuid != user.uuid }

    /**
     * Counts other users who are waiting for joiners or already in a session.
     */
    private fun waitingUsers(): List<User> = otherUsers().filter {
        it.status == USER_STATUS.WAIT_FOR_JOINERS || it.status == USER_STATUS.SESSION_STARTED
    }

    fun getDiscoveryUserNumber(): Int = otherUsers().size

    fun getWaitingUserNumber(): Int = waitingUsers().size

    /**
     * The id and start of the earliest session started among the waiting users, empty when none.
     */
    fun getOldestStartedSession(): Pair<String, String> {
        // sessionStarted is text holding a ms timestamp, so minByOrNull compares strings; stamps
        // with the same number of digits then sort in time order.
        val oldest = waitingUsers()
            .filter { it.status == USER_STATUS.SESSION_STARTED && it.sessionId.isNotEmpty() }
            .minByOrNull { it.sessionStarted }
        // With no match, both parts are empty strings.
        return Pair(oldest?.sessionId ?: "", oldest?.sessionStarted ?: "")
    }

    /**
     * Rejects messages without a uuid, this phone's own, old ones and users busy in a session
     * this phone has already left.
     */
    fun validateUserMessage(received: User): Boolean {
        // With invalidateUserTime at 60000, a message stamped 61 s ago is rejected and one stamped
        // 59 s ago is kept. A user reporting SESSION_STARTED with an id in previousSessions is
        // also rejected.
        return received.uuid.isNotEmpty() &&
                received.uuid != user.uuid &&
                getTimeStamp() - received.lastUpdated <= Config.invalidateUserTime &&
                !(received.status == USER_STATUS.SESSION_STARTED && !isNotAPreviousSession(received.sessionId))
    }

    // the session

    fun getSessionId(): String = user.sessionId

    fun setSessionId(sessionId: String) {
        user.sessionId = sessionId
    }

    fun saveSessionStartTime() {
        // Stored as the current ms timestamp in text form.
        user.sessionStarted = getTimeStamp().toString()
    }

    fun getSessionStarted(): String = user.sessionStarted

    fun getSessionStartStatus(): SESSION_START = sessionStartStatus

    fun setSessionStartStatus(status: SESSION_START) {
        sessionStartStatus = status
    }

    fun setSessionStartFlagsSessionIdSent() {
        sessionIdSent = true
    }

    fun isSessionStartSessionIdSent(): Boolean = sessionIdSent

    fun clearSessionBroadCastFlags() {
        sessionIdSent = false
    }

    fun saveLastSessionId() {
        // Only non-empty ids are recorded.
        if (user.sessionId.isNotEmpty()) previousSessions.add(user.sessionId)
    }

    fun isNotAPreviousSession(sessionId: String): Boolean = !previousSessions.contains(sessionId)

    fun setSessionTimeNeeded(needed: Boolean) {
        sessionTimeNeeded = needed
    }

    fun getSessionTimeNeeded(): Boolean = sessionTimeNeeded

    fun setPingTerminatedSession(terminated: Boolean) {
        pingTerminatedSession = terminated
    }

    fun getPingTerminatedSession(): Boolean = pingTerminatedSession

    /**
     * Keeps the last end user, length and recent peeks for the end page; clearUserSessionData
     * clears those as well.
     */
    fun clearSessionData() {
        user.sessionId = ""
        user.sessionStarted = ""
        user.sessionEndTime = ""
        user.sessionEndUserName = ""
        sessionIdSent = false
    }

    fun clearUserSessionData() {
        clearSessionData()
        lastSessionEndUser = ""
        lastSessionTimeString = ""
        recentPeeks = 0
    }

    // the end of the session; its length stays empty until the server gives it

    fun setEndOfSessionDataByThisPhone(tag: String) {
        // Peers get the tag put before the name, while lastSessionEndUser keeps the plain name.
        // For example, tag "x" and name "n" give "xn". The length is cleared until the server
        // gives it.
        user.sessionEndUserName = tag + user.username
        user.sessionEndTime = ""
        lastSessionEndUser = user.username
    }

    fun setEndOfSessionDataByOtherPhone(name: String, sessionLength: String) {
        user.sessionEndUserName = name
        user.sessionEndTime = sessionLength
    }

    fun setSessionEndData(name: String, sessionLength: String) {
        setEndOfSessionDataByOtherPhone(name, sessionLength)
    }

    fun getSessionEndTime(): String = user.sessionEndTime

    fun saveLastSessionEndUser(name: String) {
        lastSessionEndUser = name
    }

    fun getLastSessionEndUser(): String = lastSessionEndUser

    fun saveLastSessionTimeString(time: String) {
        lastSessionTimeString = time
    }

    fun getLastSessiontLenght(): String = lastSessionTimeString

    /**
     * Takes a session's length in ms, now known, and returns it readable. The longest session is
     * updated with it.
     */
    fun calculateSessionTimeString(milliseconds: String): String {
        // Stored before updateLongestSession runs, so that method can read it.
        user.sessionEndTime = milliseconds
        updateLongestSession()
        // A length that is not a number shows as 00:00:00.
        return timeString(milliseconds.toLongOrNull() ?: 0)
    }

    private fun timeString(milliseconds: Long): String {
        val seconds = milliseconds / 1000
        // For example, 3723000 ms gives 3723 s, shown as 01:02:03. Hours are not wrapped, so
        // 90000000 ms shows as 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Runs when the length or the peeks of the last session become known, in either order.
     */
    private fun updateLongestSession() {
        // Returns while the length is empty or not a number, so peeks that arrive first wait for
        // the length. Because the test is >=, a session equal to the record replaces it along with
        // its peeks.
        val length = user.sessionEndTime.toLongOrNull() ?: return
        if (length >= longestSession) {
            longestSession = length
            longestSessionPeeks = recentPeeks
            saveInstanceState()
        }
    }

    fun getLongestSession(): String = timeString(longestSession)

    fun getUserLongestSessionPeeksString(): String = longestSessionPeeks.toString()

    // peeks: screen-on events while counting is on

    fun setPeekCounting(counting: Boolean) {
        peekCounting = counting
    }

    fun peekReset() {
        peeks = 0
    }

    fun addPeek() {
        // Screen-on events outside counting are ignored.
        if (peekCounting) peeks++
    }

    fun getPeeks(): Int = peeks

    fun setUserRecentPeeks(count: Int) {
        recentPeeks = count
        updateLongestSession()
    }

    fun getUserRecentPeeksString(): String = recentPeeks.toString()

    companion object {
        // These keys name the saved values; changing one leaves the value saved under the old key
        // unread.
        private const val UUID_KEY = "uuid"
        private const val NAME_KEY = "name"
        private const val CTA_DONE_KEY = "ctaDone"
        private const val LONGEST_SESSION_KEY = "longestSession"
        private const val LONGEST_SESSION_PEEKS_KEY = "longestSessionPeeks"

        private var instance: DataManager? = null

        @JvmStatic
        fun getInstance(): DataManager? = instance
    }
}
