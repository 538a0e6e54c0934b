/*
 * Second how-it-works page; its back and next buttons send previous and next through PageFragment.
 */
package com.zenvotor.weflip.ui.fragments

import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UIAction

class HowItWorksFragment2 : PageFragment(R.layout.fragment_how_it_works_2,
    R.id.btnBack to UIAction.previous, R.id.btnNext to UIAction.next) {

    companion object {
        @JvmStatic
        fun newInstance() = HowItWorksFragment2()
    }
}
