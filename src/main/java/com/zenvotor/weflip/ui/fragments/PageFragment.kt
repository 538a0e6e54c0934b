/*
 * Base for the pager pages. A subclass passes a layout and pairs of button id and UIAction.
 * onCreateView inflates the layout and wires each button to onButtonPressed, which forwards the
 * action to the host activity captured in onAttach. Subclasses may override onButtonPressed to
 * swap the action or add their own listeners.
 */
package com.zenvotor.weflip.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.zenvotor.weflip.OnFragmentInteractionListener
import com.zenvotor.weflip.ui.UIAction

/**
 * A page of the pager: shows its layout and reports each of its buttons' actions to the host
 * activity, as NameInputFragment does.
 */
open class PageFragment(@LayoutRes private val layout: Int, private vararg val buttons: Pair<Int, UIAction>) :
    Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(layout, container, false)
        for ((id, action) in buttons) {
            // Throws NullPointerException if an id is missing from the layout, because the lookup
            // result is used unchecked.
            rootView.findViewById<View>(id).setOnClickListener { onButtonPressed(action) }
        }
        return rootView
    }

    open fun onButtonPressed(action: UIAction) {
        listener?.onFragmentInteraction(action)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails as soon as the fragment attaches, not
        // later on the first press.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a press after detach is dropped instead of reaching the old activity.
        listener = null
    }
}
