/*
 * The welcome page. After showSecondStartMessages it shows a returning-user text and button label,
 * and its button sends secondStartGetStarted instead of next.
 */
package com.zenvotor.weflip.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction

class WelcomeFragment : PageFragment(R.layout.fragment_welcome, R.id.btnNext to UIAction.next) {
    /**
     * Nothing here sets it back to false, so once a second start is shown this instance stays in
     * that mode.
     */
    private var secondStart = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!
        if (secondStart) showSecondStartTexts(rootView)
        return rootView
    }

    /**
     * May come before the page has its view; the texts are then set when it is made.
     */
    fun showSecondStartMessages() {
        secondStart = true
        view?.let { showSecondStartTexts(it) }
    }

    private fun showSecondStartTexts(rootView: View) {
        rootView.findViewById<TextView>(R.id.txtInfo).setText(R.string.msg_welcome_back)
        rootView.findViewById<Button>(R.id.btnNext).setText(R.string.get_started)
    }

    override fun onButtonPressed(action: UIAction) {
        // Every button press on this page passes through here. Once secondStart is set, next is
        // replaced by secondStartGetStarted.
        super.onButtonPressed(if (secondStart) UIAction.secondStartGetStarted else action)
    }

    companion object {
        @JvmStatic
        fun newInstance() = WelcomeFragment()
    }
}
