/*
 * First settings page; its next button sends chkNearbyApi instead of a plain next.
 */
package com.zenvotor.weflip.ui.fragments

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction

class SettingsFragment1 : PageFragment(R.layout.fragment_settings_1, R.id.btnNext to UIAction.chkNearbyApi) {

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment1()
    }
}
