/*
 * Builds the discovery page on PageFragment's layout and button wiring, then binds a ListView to
 * the AppManager's nearby-user list and gives AppManager the same adapter. setAppManager must run
 * before the view is made, because onCreateView dereferences the manager and context with !!. The
 * session switch reports user flips as sessionButtonOn or sessionButtonOff, while setSwitchState
 * changes it silently. Touches on the switch are also reported to AppManager, which can lock the
 * switch.
 */
package com.zenvotor.weflip.ui.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.ui.UserListAdapter
import com.zenvotor.weflip.utils.AppManager
import com.zenvotor.weflip.utils.AppState

/**
 * The discovery page: status texts, the session switch and the list of users nearby. What
 * UIManager sets before the page has its view is shown when the view is made.
 */
class DiscoveryFragment : PageFragment(R.layout.fragment_discovery,
    R.id.btnProfile to UIAction.profile, R.id.btnAbout to UIAction.about) {
    private var m_appManager: AppManager? = null
    private var m_context: Context? = null
    private var txtInfo: TextView? = null
    private var txtStatus: TextView? = null
    private var sessionSwitch: CompoundButton? = null
    private var userList: ListView? = null
    private var info = ""
    private var status = ""
    /**
     * Kept so that a setSwitchEnabled call made before the view exists still takes effect in
     * onCreateView.
     */
    private var switchEnabled = true
    /**
     * True only while setSwitchState runs, so the checked-change listener can tell a change made
     * by code from a flip made by the user.
     */
    private var switchSetByCode = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!
        txtInfo = rootView.findViewById(R.id.txtInfo)
        txtStatus = rootView.findViewById(R.id.txtStatus)
        userList = rootView.findViewById(R.id.userList)
        // Throws NullPointerException if setAppManager has not run yet. The ListView and
        // AppManager get the same adapter instance.
        val adapter = UserListAdapter(m_context!!, m_appManager!!.getNearbyDevicesArrayList())
        userList!!.adapter = adapter
        m_appManager!!.setNearbyUserListAdapter(adapter)

        sessionSwitch = rootView.findViewById(R.id.sessionSwitch)
        // CompoundButton calls this listener synchronously from the isChecked setter, which is why
        // the flag check works.
        sessionSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            if (!switchSetByCode) {
                onButtonPressed(if (isChecked) UIAction.sessionButtonOn else UIAction.sessionButtonOff)
            }
        }
        // Returning true consumes the touch, so the switch does not toggle; returning false lets
        // it toggle normally.
        sessionSwitch!!.setOnTouchListener { _, event ->
            when (event.action) {
                // Reports true when a finger goes down and false when it lifts or the gesture is
                // cancelled.
                MotionEvent.ACTION_DOWN -> m_appManager?.switchButtonTouched(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> m_appManager?.switchButtonTouched(false)
            }
            // a locked switch takes no touch
            m_appManager?.isSwitchEnabled() == false
        }
        // Restores the remembered enabled flag first, then the checked state from the app state,
        // then the stored texts.
        setSwitchEnabled(switchEnabled)
        initSwitchState()
        refreshTexts()
        return rootView
    }

    fun setAppManager(appManager: AppManager, activity: Activity, context: Context) {
        m_appManager = appManager
        m_context = context
    }

    fun setInfoAndMessage(info: String, status: String) {
        this.info = info
        this.status = status
        refreshTexts()
    }

    fun clearStatusTexts() {
        setInfoAndMessage("", "")
    }

    fun refreshTexts() {
        txtInfo?.text = info
        txtStatus?.text = status
    }

    /**
     * The switch is on only in waitForJoiners or inSession. It is off when the manager or its
     * dataManager is null.
     */
    fun initSwitchState() {
        val appState = m_appManager?.dataManager?.getAppState()
        setSwitchState(appState == AppState.waitForJoiners || appState == AppState.inSession)
    }

    /**
     * Sets the switch without sending an action.
     */
    fun setSwitchState(on: Boolean) {
        // Without this flag the listener would report the programmatic change as a user action.
        switchSetByCode = true
        sessionSwitch?.isChecked = on
        switchSetByCode = false
    }

    fun moveSwitchBack() {
        setSwitchState(false)
    }

    fun setSwitchEnabled(enabled: Boolean) {
        switchEnabled = enabled
        sessionSwitch?.isEnabled = enabled
    }

    /**
     * In a session the profile and about dialogs can't be opened.
     */
    fun setSessionMode(inSession: Boolean) {
        // Unlike the texts and the enabled flag, this state is not remembered, so it has no effect
        // before the view exists.
        view?.findViewById<View>(R.id.btnProfile)?.isEnabled = !inSession
        view?.findViewById<View>(R.id.btnAbout)?.isEnabled = !inSession
    }

    fun setBackgroundSwitch(set: Boolean) {
        view?.setBackgroundResource(if (set) R.color.session_background else R.color.discovery_background)
    }

    fun showDiscoveryList() {
        // Scrolls the user list back to its first row.
        userList?.setSelection(0)
    }

    companion object {
        @JvmStatic
        fun newInstance() = DiscoveryFragment()
    }
}
