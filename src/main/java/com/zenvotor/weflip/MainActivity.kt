/*
 * Hosts the main screen and hands lifecycle events, fragment actions, connectivity changes and the
 * home button press to AppManager, which does the actual work. onCreate keeps the screen on,
 * registers a connectivity receiver and an unlock receiver, and starts StatusChkService. onDestroy
 * unregisters both receivers. onResume makes this activity the static connectivity listener, and
 * onDestroy clears that listener only if it is still this activity. The back button is disabled.
 */
package com.zenvotor.weflip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.zenvotor.weflip.ui.UIAction
import com.zenvotor.weflip.utils.AppManager
import com.zenvotor.weflip.utils.ConnectivityReceiver
import com.zenvotor.weflip.utils.StatusChkService
import com.zenvotor.weflip.utils.UnlockReceiver

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class MainActivity : AppCompatActivity(), OnFragmentInteractionListener,
    ConnectivityReceiver.ConnectivityReceiverListener {
    var mReceiver: BroadcastReceiver? = null
    private val connectivityReceiver = ConnectivityReceiver()
    var appManager: AppManager? = null


    /**
     * ConnectivityReceiver reaches this method through its static listener, which onResume sets to
     * this activity.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {

        appManager?.onConnectionChanged(isConnected)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        appManager?.userPressedHomeButton()
    }

    override fun onFragmentInteraction(action: UIAction) {
        appManager?.uiAction(action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        // This receiver is unregistered in onDestroy, so the two calls must stay paired;
        // unregistering a receiver that was never registered throws.
        this.registerReceiver(connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // appManager is null until this line, so the ?. calls in other callbacks do nothing if
        // they run before this point.
        appManager = AppManager(this, this)
        // findViewById needs the layout inflated, so it has to come after setContentView. It
        // throws if the session view is not a TextView.
        appManager!!.setSessionLabel(findViewById(R.id.session))

        startService(Intent(this, StatusChkService::class.java))
        // SCREEN_ON and USER_PRESENT share one filter, so a single UnlockReceiver handles both.
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        mReceiver = UnlockReceiver()
        this.registerReceiver(mReceiver, filter)

        appManager?.userPotentialSessionBreakingAction()
        appManager!!.secondStartCheck()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        appManager?.saveInstanceState()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        appManager?.restoreInstanceState()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(mReceiver)
        // A newer instance may already have set itself as the listener in its own onResume;
        // clearing the listener unconditionally would cut that instance off.
        if (ConnectivityReceiver.connectivityReceiverListener === this) {
            ConnectivityReceiver.connectivityReceiverListener = null
        }
        appManager?.appQuit()
    }

    override fun onPause() {
        super.onPause()
        appManager?.appPause()
    }

    override fun onRestart() {
        // Here and in onStop, AppManager is notified before the superclass call, while the other
        // callbacks run the superclass call first.
        appManager?.appOnRestart()
        super.onRestart()
    }

    override fun onStop() {
        appManager?.appOnStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // This is set again on every resume, so the activity most recently resumed receives
        // connectivity changes.
        ConnectivityReceiver.connectivityReceiverListener = this
        appManager?.appResume()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * The empty body swallows back presses, so the back key never finishes this activity.
     */
    override fun onBackPressed() {}
}
