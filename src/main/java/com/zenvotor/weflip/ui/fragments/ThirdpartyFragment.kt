/*
 * Shows the third-party notices as a dialog that the close button dismisses. Unlike the pager
 * pages, it has no listener or manager and reports no actions.
 */
package com.zenvotor.weflip.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.zenvotor.weflip.R

/**
 * The third-party libraries the app uses, with their licences.
 */
class ThirdpartyFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_thirdparty, container, false)
        rootView.findViewById<View>(R.id.btnClose).setOnClickListener { dismiss() }
        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance() = ThirdpartyFragment()
    }
}
