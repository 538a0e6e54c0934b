/*
 * Second settings page; its next button sends chkDnD instead of a plain next.
 */
package com.zenvotor.weflip.ui.fragments

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction

class SettingsFragment2 : PageFragment(R.layout.fragment_settings_2, R.id.btnNext to UIAction.chkDnD) {

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment2()
    }
}
