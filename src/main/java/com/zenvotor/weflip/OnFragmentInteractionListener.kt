/*
 * Fragments pass UIActions through this callback; MainActivity forwards each one to AppManager.
 */
package com.zenvotor.weflip

import com.zenvotor.weflip.ui.UIAction

interface OnFragmentInteractionListener {
    fun onFragmentInteraction(action: UIAction)
}
