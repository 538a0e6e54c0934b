/*
 * Each constant names one button action a page reports; only the constant is passed, with no data
 * attached.
 */
package com.zenvotor.weflip.ui

/**
 * Actions that the pages send to AppManager through OnFragmentInteractionListener.
 */
enum class UIAction {
    chkNearbyApi,
    preChkDnD,
    chkDnD,
    previous,
    next,
    restartDiscovery,
    sessionButtonOn,
    sessionButtonOff,
    secondStartGetStarted,
    profile,
    about,
    thirdparty
}
