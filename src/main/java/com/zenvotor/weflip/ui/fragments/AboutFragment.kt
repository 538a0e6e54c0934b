/*
 * Shows the about dialog. Its third-party button is forwarded to the AppManager given through
 * setAppManager, and its close button just dismisses the dialog.
 */
package com.zenvotor.weflip.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.utils.AppManager

/**
 * What the app is; opens the third-party notices.
 */
class AboutFragment : DialogFragment() {
    /**
     * Stays null until setAppManager is called; while it is null the third-party button does
     * nothing. It is a plain field, so each new instance needs it set again.
     */
    private var m_appManager: AppManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_about, container, false)
        rootView.findViewById<View>(R.id.btnThirdparty).setOnClickListener {
            m_appManager?.uiAction(UIAction.thirdparty)
        }
        rootView.findViewById<View>(R.id.btnClose).setOnClickListener { dismiss() }
        return rootView
    }

    fun setAppManager(appManager: AppManager) {
        m_appManager = appManager
    }

    companion object {
        @JvmStatic
        fun newInstance() = AboutFragment()
    }
}
