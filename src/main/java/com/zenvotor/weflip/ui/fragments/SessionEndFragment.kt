/*
 * Shows the last session's end user, length and peek count as formatted strings read from
 * AppManager. The restart button sends restartDiscovery through PageFragment. The texts are filled
 * in when the view is made and again whenever updateData runs, so a manager set before the view
 * exists still shows on creation.
 */
package com.zenvotor.weflip.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.utils.AppManager

/**
 * The end-of-session page: who ended the session, how long it lasted and the peeks.
 */
class SessionEndFragment : PageFragment(R.layout.fragment_session_end, R.id.btnRestart to UIAction.restartDiscovery) {
    private var m_appManager: AppManager? = null
    private var m_context: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!
        showData(rootView)
        return rootView
    }

    fun setAppManager(appManager: AppManager, context: Context) {
        m_appManager = appManager
        m_context = context
    }

    fun updateData() {
        // Does nothing while there is no view; onCreateView then fills the texts itself.
        view?.let { showData(it) }
    }

    private fun showData(rootView: View) {
        // Without a manager the texts keep their layout defaults.
        val appManager = m_appManager ?: return
        // m_context is set only together with the manager in setAppManager, so the !! holds once
        // the manager check has passed.
        rootView.findViewById<TextView>(R.id.textEndUser).text =
            m_context!!.getString(R.string.msg_session_ended_by, appManager.getLastSessionEndUser())
        rootView.findViewById<TextView>(R.id.textTimeInfo).text =
            m_context!!.getString(R.string.msg_session_length, appManager.getLastSessiontLenght())
        rootView.findViewById<TextView>(R.id.textPeekInfo).text =
            m_context!!.getString(R.string.msg_session_peeks, appManager.getUserRecentPeeks())
    }

    companion object {
        @JvmStatic
        fun newInstance() = SessionEndFragment()
    }
}
