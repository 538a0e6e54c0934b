/*
 * Routes two system broadcasts. Screen-on adds a peek through DataManager's instance, and
 * user-present reports a possible session break to AppManager's instance. Each call is skipped
 * when its instance is null, and every other action is ignored.
 */
package com.zenvotor.weflip.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Screen on counts a peek; the user unlocking the phone may break the session.
 */
class UnlockReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> DataManager.getInstance()?.addPeek()
            Intent.ACTION_USER_PRESENT -> AppManager.instance?.userPotentialSessionBreakingAction()
        }
    }
}
