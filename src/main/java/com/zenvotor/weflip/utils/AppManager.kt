/*
 * Coordinates a flip-to-start group session: it owns a UIManager, a DataManager and a
 * CommunicationManager and routes UI actions, Nearby messages and server callbacks between them.
 * The app state kept in DataManager moves roughly from connections and checkDnD to discovery,
 * waitForJoiners, inSession and sessionEnd, then through restartDiscovery back to discovery. Most
 * methods read that state, update this class's flags and DataManager's data, publish a presence
 * message, and then refresh the UI. Four CountDownTimers built in init drive the time-based work:
 * periodic presence, a server ping during a session, switch auto-unlock and offline termination.
 * The init block must finish before the other methods run, because they dereference the managers
 * with !!.
 */
package com.zenvotor.weflip.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.data.User
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.ui.UserListAdapter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.nearby.messages.Message

import java.util.ArrayList

import kotlin.properties.Delegates

/**
 * Heart of the app application. <br/>
 * Manages organisation of all objects and data flow.
 *
 */
class AppManager(context: Context, baseActivity: FragmentActivity) {

    /**
     * Assigned in init. Delegates.notNull throws IllegalStateException if this is read before it
     * is assigned.
     */
    var m_context: Context by Delegates.notNull()
    var m_baseActivity: FragmentActivity by Delegates.notNull()

    val tag = "APP"

    /**
     * Registered through setSessionLabel and written with the session id or a placeholder text.
     * While it is null, those writes are skipped by the safe calls.
     */
    var m_sessionIdLabel: TextView? = null

    private var savedState: USER_STATUS? = null

    /**
     * Gates switchButtonHit. It is cleared when discovery moves to waitForJoiners and set again by
     * auto-unlock, by endSessionScreen, by onConnectionChanged, and by session join or start when
     * Config.terminateSessionWithFlipbackSwitch is set.
     */
    var switchEnableInteraction = true
    /**
     * Last value reported to onConnectionChanged, starting at true. When it is false, switch hits
     * are ignored, the presence timer skips its work and the discovery page shows the offline
     * message.
     */
    var isConnected = true

    /**
     * Each timer ticks every second, but only onFinish does any work. The presence and watchdog
     * timers restart themselves from onFinish to form periodic loops.
     */
    var switchUnlockTimer: CountDownTimer
    var offlineTimer: CountDownTimer
    var sessionWatchdogTimer: CountDownTimer
    var presenceTimer: CountDownTimer

    var uiManager: UIManager? = null
    var dataManager: DataManager? = null
    var communicationManager: CommunicationManager? = null

    /**
     * Set when the session ends by a remote ping, by offline timeout in the background or by
     * endSession, and cleared on join, start or restart. appResume reads it to decide whether to
     * show the end-of-session screen.
     */
    var terminatedSession = false
    /**
     * Raised when a session is joined or started and lowered in endSessionScreen.
     */
    private var checkTimeoutSessionTermination = false
    /**
     * Mirrors the last switchButtonTouched call. While it is true, showdiscoveryStatus shows the
     * empty message in the discovery states.
     */
    private var isSwitchButtonTouched = false

    // second start features
    var autoforward = false

    // Google API client / Nearby Messaging status
    var isNearbyMessagingAPIReady = false
    /**
     * Set by onGoogleApiClientConnected and cleared by checkDnDSettingsAndConnectivity on a lost
     * connection. Together with isNearbyMessagingAPIReady, it decides which setup step
     * checkMessagingStatus takes next and whether setUserNewState publishes presence.
     */
    var isGoogleApiClientReady = false

    init {
        m_context = context
        m_baseActivity = baseActivity
        // The companion instance is set before the managers are built, so code reached from their
        // constructors can already find this object through AppManager.instance.
        instance = this
        switchEnableInteraction = true
        isConnected = true

        // Fires Config.autoUnlockTimer milliseconds after switchButtonHit starts it in discovery.
        // It is cancelled by joinToSession, startSession and discoveryInit, so it only unlocks a
        // switch that is still waiting for joiners.
        switchUnlockTimer = object : CountDownTimer(Config.autoUnlockTimer, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                switchAutoUnlocked()
            }
        }

        // Started by onConnectionChanged when the device goes offline during a session and
        // cancelled on reconnect. It runs out only if the outage lasts the whole
        // Config.offlineTerminationTimeWindow.
        offlineTimer = object : CountDownTimer(Config.offlineTerminationTimeWindow, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                offlineTimeOut()
            }
        }

        sessionWatchdogTimer = object : CountDownTimer(Config.sessionWatchdogTimerPeriod, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {


                // On each period, the timer pings the server with the session id, user name and
                // uuid, then restarts itself. This happens only if no ping has ended the session,
                // the state is inSession and the id is non-empty. Otherwise the loop stops until
                // startSession or joinToSession start it again.
                val sessionId = dataManager!!.getSessionId()
                if (!dataManager!!.getPingTerminatedSession()) {
                    if (dataManager!!.getAppState() == AppState.inSession && sessionId.length > 0) {
                        communicationManager!!.callPing(sessionId, dataManager!!.getUserName(), dataManager!!.getUserUuid())
                        // Inside the anonymous object, start() restarts this CountDownTimer for
                        // another full period.
                        start()
                    }
                }
            }

        }

        // periodically republishes the presence and removes users that went offline
        presenceTimer = object : CountDownTimer(Config.presenceTimerPeriod, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            // Presence is republished only in the four listed states while connected and enabled.
            // The restart at the end lies outside every check, so the loop keeps running even
            // while offline or before dataManager exists.
            override fun onFinish() {
                if (dataManager != null) {
                    if (Config.isPresenceTimerEnabled && isConnected) {
                        val appState = dataManager!!.getAppState()

                        if (appState == AppState.discovery ||
                                appState == AppState.waitForJoiners ||
                                appState == AppState.inSession ||
                                appState == AppState.sessionEnd) {
                            DebugLog.d("send presence nerabyMessage")
                            sendPresence()
                        }

                        if (dataManager!!.getAppState() == AppState.discovery && Config.offlineUserRemovingFeature) {

                            // The loop walks a copy of the list, so removeNearbyUser can change
                            // the real list during iteration. For example, with lastUpdated 1000
                            // and a remove time of 30000, the user is dropped once the current
                            // timestamp exceeds 31000. This device's own entry, matched by uuid,
                            // is kept.
                            val userList = dataManager!!.getNearbyDevicesListCopy()
                            for (user in userList) {

                                val timeToTerminate = user.lastUpdated + Config.discoveryListOfflineRemoveTime
                                // check if too old and need to remove
                                if (timeToTerminate < dataManager!!.getTimeStamp()
                                        && !user.uuid.equals(dataManager!!.getUserUuid())) {
                                    dataManager?.removeNearbyUser(user)
                                    uiManager?.refreshNearbyUserListAdapter()
                                    showdiscoveryStatus()
                                }
                            }
                        }
                    }
                }
                start()
            }

        }

        // Construction order matters: DataManager must exist before restoreInstanceState and
        // before the view pager setup reads secondStartDataCheck. The presence loop starts last,
        // once every manager is in place.
        uiManager = UIManager(m_context, m_baseActivity, this)
        dataManager = DataManager(m_context)

        restoreInstanceState()

        communicationManager = CommunicationManager(m_context, m_baseActivity)

        // Establish basic UI settings
        uiManager?.setupViewPager(dataManager!!.secondStartDataCheck())
        // The first presence from this timer is sent only after one full
        // Config.presenceTimerPeriod.
        presenceTimer.start() // refresh presence to server again
    }

    /**
     * Method for the situation when user:
     * after flipping the switch back doesn't lay the phone for Config.autoUnlockTimer time
     * in a new session joining situation this is a fallback to get back to the discovery mode
     */
    fun switchAutoUnlocked() {
        // Acts only while waiting for joiners. It returns the app to discovery, moves the switch
        // back, leaves session mode and publishes the IDLE state.
        if (dataManager!!.getAppState() == AppState.waitForJoiners) {

            dataManager?.setAppState(AppState.discovery)

            switchEnableInteraction = true
            uiManager!!.moveSwitchBack()

            uiManager?.setBackgroundSwitch(false)

            switchEnableInteraction = true

            uiManager?.setDiscoveryFragmentSessionMode(false)
            setUserNewState(USER_STATUS.IDLE, true)
        }
    }

    fun sendPresence() {
        DebugLog.d("sendPresence")
        // Publishes whatever presence message DataManager builds from the current user data.
        // Unlike setUserNewState, it does not check whether the Nearby API is ready.
        communicationManager!!.publishPresence(dataManager!!.getPresenceMessage())
    }

    /**
     * Start the Google API client
     */
    fun startGoogleClientAPI() {
        communicationManager?.setAppManager(this)
        communicationManager?.initialise()
    }

    fun startWaitForJoiners() {
        // The state is set before startSessionCheck, which may immediately start or join a session
        // and so move the state on to inSession.
        dataManager?.setAppState(AppState.waitForJoiners)
        setUserNewState(USER_STATUS.WAIT_FOR_JOINERS, true)
        startSessionCheck()
        showdiscoveryStatus()
    }

    /**
     * Change the status of the user
     *
     * @param newState
     */
    fun setUserNewState(newState: USER_STATUS, askupdate: Boolean) {

        // The new state is always stored and the list refreshed. Presence is sent only if
        // askupdate is true and both the Google client and the Nearby subscription are ready, so
        // early state changes wait for the presence timer.
        dataManager!!.setUserState(newState)
        if (isNearbyMessagingAPIReady && isGoogleApiClientReady) {
            if (askupdate) sendPresence()
        }
        uiManager!!.refreshNearbyUserListAdapter()
        showdiscoveryStatus()
    }

    /**
     * Moves session start attempting state from sessionIdBroadcast to idle
     * If the session is already known and broadcasted already
     */
    fun checkSessionStartFlags() {
        // Once the session id has gone out in a presence message, the start attempt is finished
        // and returns to idle.
        if (dataManager!!.isSessionStartSessionIdSent()) {
            dataManager?.setSessionStartStatus(SESSION_START.idle)
        }
    }

    fun joinToSession(sessionId: String, isMerging: Boolean) {

        // Sessions that DataManager reports as previous are ignored, so a device does not rejoin a
        // session it has already left.
        if (dataManager!!.isNotAPreviousSession(sessionId)) {
            terminatedSession = false
            switchUnlockTimer.cancel() // do not auto unlock switch
            checkTimeoutSessionTermination = true

            if (Config.terminateSessionWithFlipbackSwitch) {
                switchEnableInteraction = true
            }

            // When merging into an older session, the current session data and peek counts are
            // kept. A fresh join clears both.
            if (!isMerging) {
                dataManager?.clearSessionData()
            }
            dataManager?.setSessionStartStatus(SESSION_START.initialise)
            dataManager?.clearSessionBroadCastFlags()

            uiManager?.setDiscoveryFragmentSessionMode(true)
            uiManager?.setBackgroundSwitch(true)
            uiManager?.clearStatusTexts()

            // The session id is stored before the state becomes inSession, so the status message
            // and presence built afterwards already carry it.
            dataManager!!.setSessionId(sessionId)
            showdiscoveryStatus()
            m_sessionIdLabel?.setText(sessionId)

            dataManager!!.saveSessionStartTime()
            dataManager!!.setAppState(AppState.inSession)
            communicationManager?.setDnD(true)
            dataManager!!.setPeekCounting(true)
            if (!isMerging) {
                dataManager!!.peekReset()
            }

            setUserNewState(USER_STATUS.SESSION_STARTED, true)
            sessionWatchdogTimer.start()
            // The start status is marked as broadcasting only when there is an id to broadcast.
            // The following presence publish then lets onMessagePublishingSuccessful mark it as
            // sent.
            if (sessionId.length > 0) {
                dataManager?.setSessionStartStatus(SESSION_START.sessionIdBroadcast)
            }
        }
    }

    fun startSessionCheck() {
        // check joinable session or start session
        if (dataManager!!.getWaitingUserNumber() > 0) {

            // The pair holds the session id first and its start time, as a numeric string, second.
            // If another device is waiting, a young session is joined and an old or missing one
            // leads to a new session.
            val oldestSession = dataManager!!.getOldestStartedSession()

            val sessionID = oldestSession.first
            val sessionStart = oldestSession.second

            var tdiff: Long = 0
            if (sessionStart.length > 0) {
                // tdiff is how long ago the session started. An empty start string leaves tdiff
                // at 0.
                tdiff = dataManager!!.getTimeStamp() - sessionStart.toLong()
            }
            if (sessionID.length > 0 && tdiff < Config.joinSessionTimeWindow) {
                // join session to the first incomed and valid sessionId
                joinToSession(sessionID, false)
            } else {
                // start session
                startSession()
            }
            // The joining message replaces whatever the join or start path showed.
            uiManager?.showDiscoveryMessages(UIManager.MESSAGES.joining)
        } else {
            uiManager?.showDiscoveryMessages(UIManager.MESSAGES.pullit)
        }
    }

    fun startSession() {

        // The session id is cleared here and requested from the server by getNewSession at the
        // end. The real id arrives later in onNewSessionRequestSuccessful or from a peer's
        // broadcast in onMessageReceived.
        switchUnlockTimer.cancel() // do not auto unlock switch
        terminatedSession = false
        sessionWatchdogTimer.start()
        // Session data is cleared through the DataManager companion instance rather than the
        // dataManager field.
        DataManager.getInstance()?.clearSessionData()
        checkTimeoutSessionTermination = true

        if (Config.terminateSessionWithFlipbackSwitch) {
            switchEnableInteraction = true
        }
        dataManager?.setSessionStartStatus(SESSION_START.initialise)
        communicationManager?.setDnD(true)
        dataManager!!.setPeekCounting(true)
        dataManager!!.peekReset()

        // clear the sessionid
        dataManager?.setSessionId("")
        m_sessionIdLabel?.setText("- Waiting for sessionID -")
        dataManager?.setAppState(AppState.inSession)
        dataManager?.saveSessionStartTime()

        uiManager?.setBackgroundSwitch(true)
        uiManager?.setDiscoveryFragmentSessionMode(true)
        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.joining)
        setUserNewState(USER_STATUS.SESSION_STARTED, true)

        communicationManager?.getNewSession()
    }

    fun endSessionByPingBackground(name: String, sessionLength: String) {
        var sessionLengthMilisec = sessionLength
        DebugLog.d("endSessionByPingBackground, sessionId:" + dataManager!!.getSessionId() +
                " name:" + name +
                " length:" + sessionLengthMilisec)

        // This path handles a session ended by another phone while this app is in the background.
        // The state stays inSession, and appResume later sees terminatedSession and shows the end
        // screen.
        dataManager!!.setPingTerminatedSession(true)
        dataManager!!.setSessionEndData(name, sessionLengthMilisec)
        sessionWatchdogTimer.cancel()
        terminatedSession = true

        // The raw length is stored with setSessionEndData first, then the variable is replaced by
        // the formatted string that is saved for display.
        sessionLengthMilisec = dataManager!!.calculateSessionTimeString(sessionLengthMilisec)
        dataManager!!.saveLastSessionTimeString(sessionLengthMilisec)
        dataManager!!.saveLastSessionEndUser(name)

        if (Config.allowOffDnDAtNotification) {
            communicationManager?.setDnD(false)
        }
        communicationManager?.showNotification()
    }

    fun endSessionByPingForeground(name: String, sessionLength: String) {
        var sessionLengthMilisec = sessionLength
        DebugLog.d("endSessionByPingForeground, sessionId:" + dataManager!!.getSessionId() + " name:" + name + " length:" + sessionLengthMilisec)

        dataManager!!.setPingTerminatedSession(true)
        sessionWatchdogTimer.cancel()

        terminatedSession = true

        // This is the foreground counterpart: it stores the remote end data, then shows the
        // end-of-session screen at once instead of a notification.
        dataManager!!.setEndOfSessionDataByOtherPhone(name, sessionLengthMilisec)

        sessionLengthMilisec = dataManager!!.calculateSessionTimeString(sessionLengthMilisec)
        dataManager!!.saveLastSessionTimeString(sessionLengthMilisec)
        dataManager!!.saveLastSessionEndUser(name)

        uiManager!!.refreshEndOfSessionData()
        endSessionScreen()
    }

    fun offlineTimeOut() {

        // Acts only if Config.offlineSelfTimeout is set. The marker "*" is recorded as this
        // phone's end data.
        if (Config.offlineSelfTimeout) {
            dataManager!!.setEndOfSessionDataByThisPhone("*")
            sessionWatchdogTimer.cancel()

            // In the foreground the end screen is shown directly. In the background the session is
            // flagged as terminated and a notification is raised, leaving appResume to show the
            // screen.
            if (communicationManager!!.appInForeground()) {
                endSessionScreen()
            } else {
                terminatedSession = true
                if (Config.allowOffDnDAtNotification) {
                    communicationManager?.setDnD(false)
                }
                communicationManager!!.showNotification()
            }
        }
    }

    /**
     * Ending the session from this phone
     *
     * @param tag
     */
    fun endSession(tag: String) {
        val tagPrivacy: String
        if (Config.debug) {
            // The tag shows which trigger ended the session, such as "/" for the switch or "@" for
            // the home button. It prefixes the saved end user only when Config.debug is set, so
            // "@" with the user name NAME is saved as "@NAME".
            tagPrivacy = tag
        } else {
            tagPrivacy = ""
        }
        dataManager!!.setEndOfSessionDataByThisPhone("")
        dataManager!!.saveLastSessionEndUser(tagPrivacy + dataManager!!.getUserName())

        terminatedSession = true

        // Cleared here so that endSessionScreen does not request the session time. The length is
        // expected from the end-of-session post, whose success callback falls back to
        // getEndOfSessionTime when the length is empty.
        dataManager!!.setSessionTimeNeeded(false)

        endSessionScreen()
        // The end of the session is posted after the local screen switch, with the current
        // timestamp as a string.
        communicationManager?.postEndOfTheSession(
                dataManager!!.getUserName(),
                dataManager!!.getSessionId(),
                dataManager!!.getTimeStamp().toString())
    }

    /**
     * Moves the app to the end of session page
     */
    fun endSessionScreen() {

        // Shared by every way a session ends. It clears the notification, remembers the session
        // id, stops the watchdog, unlocks the switch, releases DnD, sets state sessionEnd and
        // publishes SESSION_ENDED.
        communicationManager?.removeLastNotification()
        dataManager!!.saveLastSessionId()
        sessionWatchdogTimer.cancel()

        uiManager?.setBackgroundSwitch(false)

        checkTimeoutSessionTermination = false
        switchEnableInteraction = true

        communicationManager?.setDnD(false)

        uiManager?.setDiscoveryFragmentSessionMode(false)
        dataManager?.setAppState(AppState.sessionEnd)
        setUserNewState(USER_STATUS.SESSION_ENDED, true)

        uiManager?.setSwitchState(false)
        dataManager!!.setPeekCounting(false)

        // peeks
        var peekscount = 0
        // The stored peek count is used only if StatusChkService has an instance, and is then
        // reduced by one and clamped at zero. For example, 3 peeks are recorded as 2. With no
        // service instance the count starts at 0, becomes -1, and is clamped to 0.
        if (StatusChkService.getInstance() != null) {
            peekscount = dataManager!!.getPeeks()
        }
        peekscount -= 1
        if (peekscount < 0) {
            peekscount = 0
        }
        dataManager?.setUserRecentPeeks(peekscount)

        uiManager?.refreshEndOfSessionData()
        uiManager?.showEndOfSessionScreen()

        // The session time is requested only when it was marked as needed.
        if (dataManager!!.getSessionTimeNeeded()) {
            communicationManager?.getEndOfSessionTime(dataManager!!.getSessionId())
        }
    }

    /**
     * Moves to the connections state and checks the messaging status
     */
    fun prepareNerbyMessaging() {
        dataManager!!.setAppState(AppState.connections)
        checkMessagingStatus()
    }

    fun checkMessagingStatus() {
        val appState = dataManager!!.getAppState()

        // Calls in any other state are ignored. Each call does one setup step, and the connection
        // and subscription callbacks call back here, so repeated calls move the setup forward one
        // step at a time.
        if (appState != AppState.connections && appState != AppState.checkDnD && appState != AppState.secondStartInit) {
            // irrelevant call ignored
            return
        }

        // Order of steps: connect the Google API client first, then subscribe to Nearby messages.
        // Once both are ready, act on the current state.
        if (isGoogleApiClientReady) {
            if (isNearbyMessagingAPIReady) {
                when (appState) {
                    AppState.connections -> uiAction(UIAction.preChkDnD)
                    // In secondStartInit the flow waits until secondStartAutoForwardSet sets
                    // autoforward, then goes on to the DnD check.
                    AppState.secondStartInit ->
                        if (autoforward) {
                            // carry on so dnd check
                            checkDnDSettingsAndConnectivity(false)
                        }
                    AppState.checkDnD -> checkDnDSettingsAndConnectivity(false)
                    else -> {
                    }
                }
            } else {
                startNearbyMessaging()
            }
        } else {
            startGoogleClientAPI()
        }
    }

    fun restartDiscovery(cleanSession: Boolean) {
        // A clean restart remembers the last session id, drops this user's session data and resets
        // the label.
        if (cleanSession) {
            dataManager!!.saveLastSessionId()
            dataManager!!.clearUserSessionData()
            m_sessionIdLabel?.setText("-")
        }
        // The restartDiscovery state is turned into discovery later by pageSelected, once the
        // discovery page is shown.
        dataManager!!.setAppState(AppState.restartDiscovery)
        dataManager!!.setPingTerminatedSession(false)
        terminatedSession = false
        requestBroadcast()
        uiManager?.showDiscoveryPage()
    }

    fun checkDnDSettingsAndConnectivity(needsAutoDialog: Boolean) {

        // With DnD access granted and the client connected, the user is added to the list and the
        // app enters discovery. With access granted but the client disconnected, the readiness
        // flags are reset and a reconnect starts. Without access, the settings screen opens only
        // if needsAutoDialog is true.
        if (communicationManager!!.checkDnDSettings()) {
            if (communicationManager!!.isGoogleAPIConnected()) {
                sendPresence()
                dataManager!!.setCTADone()
                dataManager?.addPhoneUserToList()
                // Refresh the list
                uiManager?.refreshNearbyUserListAdapter()
                dataManager!!.setAppState(AppState.discovery)
                showdiscoveryStatus()
                uiManager?.showDiscoveryPage()
                // Move discovery list to top
                uiManager!!.showDiscoveryList()
            } else {
                isGoogleApiClientReady = false
                if (Config.dndLogic) {
                    // When Config.dndLogic is set, the subscription is treated as lost too, so
                    // checkMessagingStatus will subscribe again after reconnecting.
                    isNearbyMessagingAPIReady = false
                }
                communicationManager!!.reconnectGoogleAPI()
            }
        } else {
            // Not accept yet
            if (needsAutoDialog) {
                // The checkDnD state makes appResume check access again when the user returns from
                // the system settings screen.
                dataManager?.setAppState(AppState.checkDnD)
                // Open the settings view
                val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                // start and wait for the return from the user
                m_baseActivity.startActivity(intent)
            }
        }
    }

    /**
     * Allows the request to be recognised and resend the presence text
     */
    fun requestBroadcast() {
        if (Config.broadcastAllowed) {
            // The flag is raised only while this one presence message is built and sent. Receivers
            // see a non-empty broadcastRequest in onMessageReceived and answer with their own
            // presence.
            dataManager?.setBroadcastRequest(true)
            sendPresence()
            dataManager?.setBroadcastRequest(false)
        }
    }

    /**
     * start the Nearby messaging API
     */
    fun startNearbyMessaging() {
        communicationManager?.subscribe()
    }

    /**
     * App is put to sleep/background/closed
     */
    fun appQuit() {
        // The invalid state is published before unsubscribing, so nearby devices can drop this
        // user.
        dataManager!!.setUserStateToInvalid()
        sendPresence()
        communicationManager?.unsubscribe()
    }

    /**
     * App is paused
     */
    fun appPause() {

    }

    /**
     * App is going to stop
     */
    fun appOnStop() {

    }

    /**
     * App is going to restart
     */
    fun appOnRestart() {

    }

    /**
     * app has been re opened
     */
    fun appResume() {
        DebugLog.d("appResume")
        communicationManager?.setAppManager(this)
        communicationManager?.checkVolleyRequestqueue()
        // A session already moved to sessionEnd while away is redrawn. For inSession, the session
        // ends on screen if it was terminated or ended by a ping. Otherwise it is ended from this
        // phone with tag "+" when Config.sessionTerminationOnOnResume is set.
        if (terminatedSession && dataManager!!.getAppState() === AppState.sessionEnd
        ) {
            // session terminated while away, show the end of session screen
            DebugLog.d("appresume/terminatedsession/sessionEnd")
            endSessionScreen()
        } else if (dataManager?.getAppState() != null) {
            when (dataManager!!.getAppState()) {
                AppState.discovery -> {
                }
                AppState.checkDnD -> checkDnDSettingsAndConnectivity(false)
                AppState.connections // WeFlip CTA has not been ticked yet
                -> checkMessagingStatus()
                AppState.sessionEnd -> {
                }
                AppState.inSession -> {
                    DebugLog.d("AppResume sessionTerminationOnOnResume")

                    if (terminatedSession
                            || dataManager!!.getPingTerminatedSession()) {
                        DebugLog.d("AppResume 1")
                        endSessionScreen()
                    } else if (Config.sessionTerminationOnOnResume) {
                        DebugLog.d("AppResume 2")
                        endSession("+")
                    } else {
                        DebugLog.d("AppResume 3")
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * is flip switch still enabled boolean
     * (discovery page based dependence)
     * @return
     */
    fun isSwitchEnabled(): Boolean {
        return switchEnableInteraction
    }

    /**
     * Accepts flip switch action from UI
     * @param newState
     */
    fun switchButtonHit(newState: Boolean) {
        // Hits are ignored while offline or while the switch is locked. Turning the switch on acts
        // only in discovery. Turning it off acts only in a session, and only when
        // Config.terminateSessionWithFlipbackSwitch is set.
        if (isConnected && switchEnableInteraction) {
            if (newState) {
                val appState = dataManager?.getAppState()
                if (appState != null) {
                    when (appState) {
                        AppState.discovery -> {
                            // switch need to unlock if no action taken in Config.autoUnlockTimer time
                            switchUnlockTimer.start()
                            // The switch stays locked while waiting for joiners, until a session
                            // starts or the unlock timer returns the app to discovery.
                            switchEnableInteraction = false
                            uiManager?.setDiscoveryFragmentSessionMode(true)
                            startWaitForJoiners()
                        }
                        AppState.connections,
                        AppState.waitForJoiners,
                        AppState.appStart,
                        AppState.checkDnD,
                        AppState.restartDiscovery,
                        AppState.secondStartInit,
                        AppState.sessionEnd -> {
                        }
                        AppState.inSession -> {
                        }
                    }
                }
            } else {
                val appState = dataManager?.getAppState()
                if (appState != null) {
                    when (appState) {
                        AppState.inSession -> {
                            if (Config.terminateSessionWithFlipbackSwitch) {
                                endSession("/")
                            }
                        }
                        AppState.discovery,
                        AppState.connections,
                        AppState.waitForJoiners,
                        AppState.appStart,
                        AppState.checkDnD,
                        AppState.restartDiscovery,
                        AppState.secondStartInit,
                        AppState.sessionEnd -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * The user has touched the switch button to know how make the discovery message has to be
     * 
     * @param targetState
     */
    fun switchButtonTouched(targetState: Boolean) {
        isSwitchButtonTouched = targetState
        showdiscoveryStatus()
    }

    /**
     * Chooses the discovery page message from the connection flag and app state. In the discovery
     * states, the touched flag shows the empty message first; otherwise the number of other users
     * picks alone, which disables the switch, or pullit, which enables it.
     */
    fun showdiscoveryStatus() {
        val appState = dataManager!!.getAppState()
        if (isConnected) {
            if (appState == AppState.appStart
                    || appState == AppState.discovery
                    || appState == AppState.restartDiscovery) {
                if (isSwitchButtonTouched) {
                    uiManager?.showDiscoveryMessages(UIManager.MESSAGES.empty)
                } else if (dataManager?.getDiscoveryUserNumber() == 0) {
                    // yourself is also the user, so it is empty list
                    uiManager?.showDiscoveryMessages(UIManager.MESSAGES.alone)
                    uiManager?.setSwitchEnabled(false)
                } else {
                    uiManager?.showDiscoveryMessages(UIManager.MESSAGES.pullit)
                    uiManager?.setSwitchEnabled(true)
                }
            }

            if (appState == AppState.waitForJoiners) {
                uiManager?.showDiscoveryMessages(UIManager.MESSAGES.joining)
            }
            if (appState == AppState.inSession) {
                // In a session, an empty id means the server or a peer has not supplied one yet,
                // so the joining message stays.
                if (dataManager!!.getSessionId().length > 0) {
                    uiManager?.showDiscoveryMessages(UIManager.MESSAGES.sessionStarted)
                } else {
                    uiManager?.showDiscoveryMessages(UIManager.MESSAGES.joining)
                }
            }

            if (appState == AppState.secondStartInit) {
                uiManager?.showDiscoveryMessages(UIManager.MESSAGES.connecting)
            }
        } else {
            uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorOffline)
        }
    }

    /**
     * Saves the app state through the data manager
     */
    fun saveInstanceState() {
        dataManager?.saveInstanceState()

    }

    /**
     * restore any previous data
     */
    fun restoreInstanceState() {
        dataManager?.restoreInstanceState()

    }

    fun setNearbyUserListAdapter(nearbyUserListAdapter: UserListAdapter) {

        uiManager?.setNearbyUserListAdapter(nearbyUserListAdapter)
    }

    fun uiAction(action: UIAction) {
        when (action) {
            // Maps each UI action to a manager step. Actions without a branch are ignored.
            UIAction.chkNearbyApi -> {
                prepareNerbyMessaging() // checks for Google services connections
            }
            UIAction.preChkDnD -> {
                // If DnD access is already granted, the explanation page is skipped and the app
                // goes straight to the connectivity check.
                if (communicationManager!!.checkDnDSettings()) {
                    checkDnDSettingsAndConnectivity(false) // DnD access already granted
                } else {
                    uiManager?.nextPage() // CTA, call to action, asking for DnD settings
                }
            }
            UIAction.chkDnD -> {
                checkDnDSettingsAndConnectivity(true)
            }
            UIAction.previous -> uiManager?.previousPage()
            UIAction.next -> uiManager?.nextPage()
            UIAction.restartDiscovery -> restartDiscovery(true)
            UIAction.sessionButtonOn -> {
                switchButtonHit(true)
            }
            UIAction.sessionButtonOff -> {
                switchButtonHit(false)
            }

            UIAction.secondStartGetStarted -> secondStartAutoForwardSet()
            UIAction.profile -> uiManager?.showPage(UIManager.PAGES.profile)
            UIAction.about -> uiManager?.showPage(UIManager.PAGES.about)
            UIAction.thirdparty -> uiManager?.showPage(UIManager.PAGES.thirdparty)
            else -> {
            }
        }
    }

    fun secondStartAutoForwardSet() {
        // Setting autoforward lets checkMessagingStatus continue from secondStartInit to the DnD
        // check once messaging is ready.
        autoforward = true
        uiManager!!.nextPage()
        showdiscoveryStatus()
        checkMessagingStatus()
    }

    fun secondStartCheck() {
        // On a second start with saved data, the app enters secondStartInit and starts the Google
        // client directly.
        if (dataManager!!.secondStartDataCheck()) {
            uiManager!!.showSecondStartMessages()
            dataManager!!.setAppState(AppState.secondStartInit)
            communicationManager!!.initialise()
        }
    }

    fun discoveryInit(){
        switchUnlockTimer.cancel()
    }

    fun pageSelected() {
        // Showing the discovery page requests presence from peers. A page coming from
        // restartDiscovery also resets the user to IDLE without publishing, enters discovery,
        // turns the switch off and rechecks DnD with the dialog allowed.
        when (dataManager!!.getAppState()) {
            AppState.discovery -> {
                requestBroadcast()
                discoveryInit()
            }
            AppState.restartDiscovery -> {
                setUserNewState(USER_STATUS.IDLE, false)
                discoveryInit()
                dataManager!!.setAppState(AppState.discovery)
                uiManager?.setSwitchState(false)
                requestBroadcast()
                uiAction(UIAction.chkDnD)
            }
            else -> {
            }
        }
    }

    fun onMessageReceived(message: Message) {

        val receivedMsg = User.toUser(message)
        val thisDeviceSessionID = dataManager!!.getSessionId()
        val appState = dataManager!!.getAppState()
        val timeDifference = dataManager!!.getTimeStamp() - receivedMsg.lastUpdated
        // For example, with invalidateUserTime 60000 and a message 15000 ms old, timeLeft is 45
        // seconds.
        val timeLeft = (Config.invalidateUserTime - timeDifference) / 1000

        // Invalid messages skip all state handling. If Config.cleanInvalidatedMessages is set,
        // they are unpublished again.
        if (dataManager!!.validateUserMessage(receivedMsg)) {

            if (Config.broadcastAllowed &&
                    receivedMsg.broadcastRequest.length > 0) {
                sendPresence() // User broadcast request
            }

            // An INACTIVE user is removed and, by the check further down, not added back.
            if (receivedMsg.status === USER_STATUS.INACTIVE) {
                dataManager?.removeNearbyUser(receivedMsg)
                uiManager?.refreshNearbyUserListAdapter()
            }

            // user is at joining
            // at joining phase there could be a busy user
            // the dataManager validator skips any busy user
            if (appState == AppState.waitForJoiners) {
                if (receivedMsg.status === USER_STATUS.WAIT_FOR_JOINERS) {
                    // When two devices are both waiting, the one whose uuid is greater starts the
                    // session. For example, with own uuid "b" and received "a", compareTo gives a
                    // negative value and this device starts. The device with uuid "a" does not
                    // start and joins once it sees SESSION_STARTED.
                    if (receivedMsg.uuid.compareTo(dataManager!!.getUserUuid()) < 0) {
                        startSession()
                    }
                }
                if (receivedMsg.status === USER_STATUS.SESSION_STARTED && dataManager!!.isNotAPreviousSession(receivedMsg.sessionId)) {
                    // join session to the first incomed and valid sessionId
                    joinToSession(receivedMsg.sessionId, false) // terminate wait for joiners and join to session if session status is broadcasted
                }
            }

            if (appState == AppState.inSession) {
                // The label lets the branch that takes over a session id leave the block early,
                // skipping the merge check.
                run sessionCheck@{

                    // take over the broadcasted session ID while this device has none yet
                    if (thisDeviceSessionID.length == 0 && receivedMsg.status === USER_STATUS.SESSION_STARTED) {
                        if (receivedMsg.sessionId.length > 0 && dataManager!!.isNotAPreviousSession(receivedMsg.sessionId)) {
                            dataManager!!.setSessionId(receivedMsg.sessionId)
                            m_sessionIdLabel?.setText(receivedMsg.sessionId)
                            dataManager?.clearSessionBroadCastFlags()
                            dataManager?.setSessionStartStatus(SESSION_START.sessionIdBroadcast)
                            sendPresence()
                            // when the current session merge there is no need to check joining
                            return@sessionCheck
                        }
                    }

                    // Sessions merge into the one whose start string is lower under
                    // String.compareTo. The older session is joined with merging on, so this
                    // device's peek counts are kept.
                    if (Config.joinSessions
                            && receivedMsg.sessionId.length > 0
                            && thisDeviceSessionID.length > 0
                            && receivedMsg.sessionStarted.compareTo(dataManager!!.getSessionStarted()) < 0
                            && dataManager!!.isNotAPreviousSession(receivedMsg.sessionId)) {
                        // condition thisDeviceSessionID.length>0 meaning set already
                        joinToSession(receivedMsg.sessionId, true)
                    }
                }
            }
            if (receivedMsg.status !== USER_STATUS.INACTIVE) {
                dataManager?.addOrUpdateNearbyUser(message)
            }
            uiManager?.refreshNearbyUserListAdapter()
        } else {
            // user not valid
            // unpublish
            if (Config.cleanInvalidatedMessages) {
                communicationManager?.unpublishMessage(receivedMsg.toMessage())
            }
        }
        // The list and status are refreshed for every message, valid or not.
        uiManager?.refreshNearbyUserListAdapter()
        showdiscoveryStatus()
    }

    // start Communication Manager callbacks

    fun onGoogleApiClientConnectionSuspended(cause: Int) {

    }

    fun onGoogleApiClientConnectionFailed(connectionResult: ConnectionResult) {

        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorConnection)
    }

    /**
     * After connecting, the next setup step in checkMessagingStatus runs.
     */
    fun onGoogleApiClientConnected(bundle: Bundle?) {
        isGoogleApiClientReady = true
        checkMessagingStatus()
    }

    fun onMessageSubscriptionExpired() {
        // An expired subscription is renewed at once.
        communicationManager!!.subscribe()
    }

    fun onMessageSubscriptionSuccess() {
        // Marking the subscription ready lets checkMessagingStatus move on to the DnD step.
        isNearbyMessagingAPIReady = true
        showdiscoveryStatus()
        checkMessagingStatus()
    }

    fun onMessageSubscriptionFailed() {
        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorConnection)
        showdiscoveryStatus()
    }

    /**
     * Marks the session id as sent while a session start is in progress
     */
    fun onMessagePublishingSuccessful() {
        // Attempting broadcast session Id
        if (dataManager!!.getSessionStartStatus() != SESSION_START.idle) {
            // A successful publish during a session start marks the id as sent.
            // checkSessionStartFlags then returns the start status to idle.
            dataManager?.setSessionStartFlagsSessionIdSent()
        }
        checkSessionStartFlags()
    }

    fun onMessagePublishingFailed() {

        // forced session start in case of publishing cannot executed
        if (dataManager!!.getSessionStartStatus() != SESSION_START.idle) {
            sessionStartFailed()
        }

        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorConnection)
    }

    fun onMessagePublishingExpired() {

        // forced session start in case of publishing cannot executed
        if (dataManager!!.getSessionStartStatus() != SESSION_START.idle)  {
            sessionStartFailed()
        }
    }

    fun sessionStartFailed() {

    }

    fun onNewSessionRequestSuccessful(sessionId: String) {

        // The server's new id is stored, shown and broadcast in a fresh presence message. Peers
        // still without an id then adopt it in onMessageReceived.
        dataManager?.setSessionId(sessionId)
        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.sessionStarted)
        m_sessionIdLabel?.setText(sessionId)
        dataManager?.setSessionStartStatus(SESSION_START.sessionIdBroadcast)
        dataManager?.clearSessionBroadCastFlags()
        sendPresence()
    }

    fun onNewSessionRequestFailed() {
        // forced session start in case of publishing cannot executed
        if (dataManager!!.getSessionStartStatus() === SESSION_START.sessionIdBroadcast) {
            sessionStartFailed()
        }
        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorConnection)
    }

    fun getLastSessionEndUser(): String {
        return dataManager!!.getLastSessionEndUser()
    }

    fun getLastSessiontLenght(): String {
        return dataManager!!.getLastSessiontLenght()
    }

    fun getUserRecentPeeks(): String {
        return dataManager!!.getUserRecentPeeksString()
    }

    fun onGetSessionLengthSuccessful(lengthString: String, name: String) {
        // store
        val lengthOutputString = dataManager!!.calculateSessionTimeString(lengthString)
        dataManager!!.saveLastSessionTimeString(lengthOutputString)
        dataManager!!.saveLastSessionEndUser(name)
        uiManager!!.refreshEndOfSessionData()
        DebugLog.d("onGetSessionLengthSuccessful length:" + lengthString)
    }

    fun onGetSessionLengthRequestFailed() {

    }

    fun onPingSuccessful() {

    }

    fun onPingFailed() {

    }

    fun onEndOfSessionRequestSuccessful(sessionId: String, sessionLength: String) {

        // An empty length in the reply triggers a separate request for the session time. Otherwise
        // the length is stored with the last saved end user name.
        if (sessionLength.length > 0) {
            val name = dataManager!!.getLastSessionEndUser()
            onGetSessionLengthSuccessful(sessionLength, name)
        } else {
            communicationManager?.getEndOfSessionTime(sessionId)
        }
    }

    fun onEndOfSessionRequestFailed(errorMessage: String) {

        uiManager?.showDiscoveryMessages(UIManager.MESSAGES.errorConnection)
    }

    // end of  Communication Manager callbacks

    // user identity

    fun setUserName(name: String) {
        dataManager!!.setUserName(name)
        // The user's current status is republished so peers see the new name.
        setUserNewState(dataManager!!.getUserStatus(), true)
    }

    fun getUserName(): String {
        return dataManager!!.getUserName()
    }

    fun setLastMessage(message: Message?) {
        dataManager!!.setLastMessage(message)
    }

    fun getLastMessage(): Message? {
        return dataManager!!.getLastMessage()
    }

    fun getNearbyDevicesArrayList(): ArrayList<User> {
        return dataManager!!.getNearbyDevices()
    }

    fun updateName(newName: String) {
        dataManager!!.setUserName(newName)
        uiManager!!.refreshNearbyUserListAdapter()
        // Unlike setUserName, this publishes without checking that the Nearby API is ready.
        sendPresence()
    }

    fun getUserLongestSession(): String {
        return dataManager!!.getLongestSession()
    }

    fun getUserLongestSessionPeeks(): String {
        return dataManager!!.getUserLongestSessionPeeksString()
    }

    /**
     * User pressed home button
     * home button during a session means session violation
     */
    fun userPressedHomeButton() {

        if (dataManager != null) {
            // Only a session in progress is ended by the home button.
            if (dataManager!!.getAppState() == AppState.inSession) {
                dataManager!!.setSessionTimeNeeded(true)
                if (Config.allowOffDnDAtNotification) {
                    communicationManager?.setDnD(false)
                }
                // The notification is shown after the session ends, as ending it removes the last
                // notification; the DnD mode is released first only when allowOffDnDAtNotification
                // is set.
                endSession("@")
                communicationManager?.showNotification()
            }
        }
    }

    /**
     * hook for session ending check points put here
     */
    fun userPotentialSessionBreakingAction() {
        // Ends a running session from this phone with tag "-" when Config.touchAnyBreaksTheSession
        // is set.
        if (dataManager!!.getAppState() == AppState.inSession &&
                Config.touchAnyBreaksTheSession) {
            endSession("-")
        }
    }

    fun onConnectionChanged(connected: Boolean) {
        isConnected = connected
        // The switch is unlocked only when connected and not waiting for joiners. For example,
        // reconnecting in waitForJoiners leaves it locked, while reconnecting in discovery unlocks
        // it.
        switchEnableInteraction = connected && dataManager!!.getAppState() != AppState.waitForJoiners

        when (dataManager!!.getAppState()) {
            AppState.discovery, AppState.waitForJoiners -> {
                //should republic the status after reconnect
                sendPresence()
                showdiscoveryStatus()
            }

            AppState.inSession -> // I might be offline
                if (!isConnected) {
                    // Going offline in a session starts the termination countdown, and
                    // reconnecting cancels it.
                    offlineTimer.start()
                } else {
                    offlineTimer.cancel()
                }
            AppState.sessionEnd -> // asking session time first time here
                if (isConnected && dataManager!!.getSessionEndTime().length == 0) {
                    communicationManager!!.getEndOfSessionTime(dataManager!!.getSessionId())
                }
            else -> {
            }
        }
    }

    fun setSessionLabel(sessionId: TextView) {
        // The label set here receives session id updates from join, start, restart and received
        // messages.
        m_sessionIdLabel = sessionId
    }

    fun onMessageLost(message: Message) {

    }

    fun isAppInDiscovery(): Boolean {
        return dataManager!!.getAppState() == AppState.discovery
    }

    companion object {

        /**
         * Set by the constructor, so it refers to the most recently created AppManager. Only this
         * class can assign it.
         */
        var instance: AppManager? = null
            private set
    }
}
