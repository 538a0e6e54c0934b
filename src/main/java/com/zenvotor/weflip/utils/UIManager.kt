/*
 * Builds the activity's paged flow in a ViewPager and passes UI updates on to the welcome,
 * discovery, name input and session end fragments, and opens profile, about and third-party pages
 * as dialogs. The constructor only stores the context, activity and AppManager. setupViewPager
 * must run before any method that reads viewpager, because that field is lateinit and throws until
 * it is assigned. The page order depends on secondStart, so setup records the discovery, name
 * input and session end positions, and the page listener and navigation methods use those
 * positions. Methods that forward to a fragment check it for null and do nothing before setup.
 */
package com.zenvotor.weflip.utils

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.zenvotor.weflip.AppViewPagerAdapter
import com.zenvotor.weflip.R
import com.zenvotor.weflip.ui.UserListAdapter
import com.zenvotor.weflip.ui.ViewPagerCustomDuration
import com.zenvotor.weflip.ui.fragments.AboutFragment
import com.zenvotor.weflip.ui.fragments.DiscoveryFragment
import com.zenvotor.weflip.ui.fragments.HowItWorksFragment1
import com.zenvotor.weflip.ui.fragments.HowItWorksFragment2
import com.zenvotor.weflip.ui.fragments.NameInputFragment
import com.zenvotor.weflip.ui.fragments.ProfileFragment
import com.zenvotor.weflip.ui.fragments.SessionEndFragment
import com.zenvotor.weflip.ui.fragments.SettingsFragment1
import com.zenvotor.weflip.ui.fragments.SettingsFragment2
import com.zenvotor.weflip.ui.fragments.ThirdpartyFragment
import com.zenvotor.weflip.ui.fragments.WelcomeFragment
import kotlin.properties.Delegates

class UIManager(context: Context, activity: FragmentActivity, appManager: AppManager) {
    /**
     * Delegates.notNull throws on a read before assignment; init assigns both fields straight
     * away, so they are set once construction ends.
     */
    private var m_context by Delegates.notNull<Context>()
    private var m_activity by Delegates.notNull<FragmentActivity>()
    private val tag = "UI"

    enum class PAGES {
        profile, about, thirdparty
    }

    enum class MESSAGES {
        alone, errorOffline, errorConnection, pullit, empty, sessionStarted, joining, connecting
    }

    private val pageIndex =
        mutableMapOf<PAGES, Int>()

    /**
     * Nullable, but init always sets it from a non-null parameter, and the !! uses below rely on
     * that.
     */
    private var m_appManager: AppManager? = null
    private var nearbyUserListAdapter: UserListAdapter? = null

    private lateinit var viewpager: ViewPagerCustomDuration
    private var viewPagerAdapter: AppViewPagerAdapter? = null
    /**
     * Each of these positions is the adapter count read just before that fragment is added, which
     * is the position it takes; each stays 0 until it is recorded.
     */
    private var discoveryFragmentIndex = 0
    private var sessionEndFragmentIndex = 0
    private var nameInputFragmentIndex = 0


    var welcomeFragment: WelcomeFragment? = null
    var discoveryFragment: DiscoveryFragment? = null
    var sessionEndFragment: SessionEndFragment? = null
    var nameInputFragment: NameInputFragment? = null
    var fragmentManager: FragmentManager? = null

    init {
        m_context = context
        m_activity = activity
        m_appManager = appManager
    }

    fun setNearbyUserListAdapter(adapter: UserListAdapter) {
        this.nearbyUserListAdapter = adapter
    }

    /**
     * First start gives welcome 0, the two HowItWorks pages 1 and 2, name input 3, the two
     * settings pages 4 and 5, discovery 6 and session end 7. A second start skips the onboarding
     * pages, giving welcome 0, discovery 1 and session end 2.
     */
    fun setupViewPager(secondStart: Boolean) {
        welcomeFragment = WelcomeFragment.newInstance()



        viewpager = m_activity.findViewById(R.id.viewpager)
        fragmentManager = m_activity.supportFragmentManager
        viewPagerAdapter = AppViewPagerAdapter(fragmentManager!!)

        discoveryFragment = DiscoveryFragment.newInstance()
        // The discovery, name input and session end fragments get the AppManager before they are
        // added to the adapter.
        discoveryFragment!!.setAppManager(m_appManager!!, m_activity, m_context)

        sessionEndFragment = SessionEndFragment.newInstance()
        nameInputFragment = NameInputFragment.newInstance()
        nameInputFragment!!.setAppManager(m_appManager!!, m_activity)

        // Keeps up to two pages on each side of the current page alive, so nearby fragments keep
        // their views.
        viewpager.offscreenPageLimit = 2
        viewPagerAdapter?.addFragment(welcomeFragment!!, "")

        if (!secondStart) {
            viewPagerAdapter?.addFragment(HowItWorksFragment1.newInstance(), "")
            viewPagerAdapter?.addFragment(HowItWorksFragment2.newInstance(), "")
            nameInputFragmentIndex = viewPagerAdapter!!.count
            viewPagerAdapter?.addFragment(nameInputFragment!!, "")
            viewPagerAdapter?.addFragment(SettingsFragment1.newInstance(), "")
            viewPagerAdapter?.addFragment(SettingsFragment2.newInstance(), "")
        }
        discoveryFragmentIndex = viewPagerAdapter!!.count
        viewPagerAdapter?.addFragment(discoveryFragment!!, "")

        sessionEndFragmentIndex = viewPagerAdapter!!.count
        sessionEndFragment!!.setAppManager(m_appManager!!, m_context)
        viewPagerAdapter?.addFragment(sessionEndFragment!!, "")



        // The listener is registered before the adapter is assigned, so it is in place for the
        // first selection.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Every selection notifies the AppManager. Only the recorded discovery and name input
            // positions also refresh that fragment.
            override fun onPageSelected(position: Int) {
                m_appManager?.pageSelected()
                if (position == discoveryFragmentIndex) {
                    discoveryFragment!!.refreshTexts()
                    discoveryFragment!!.initSwitchState()
                }
                if (position == nameInputFragmentIndex) {
                    nameInputFragment!!.getFocused()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })


        viewpager.adapter = viewPagerAdapter


    }

    fun setDiscoveryFragmentSessionMode(inSession: Boolean) {
        if (discoveryFragment != null) {
            discoveryFragment!!.setSessionMode(inSession)
        }
    }

    /**
     * Both texts start as the R.string.empty resource. The pullit, joining and connecting cases
     * set only the status, so the info text gets the empty resource. The empty case falls to else
     * and sets neither text. Example: joining gives info = empty and status =
     * msg_discovery_joining.
     */
    fun showDiscoveryMessages(message: MESSAGES) {
        if (discoveryFragment != null) {
            //show messages
            var info = R.string.empty
            var status = R.string.empty
            when (message) {
                MESSAGES.alone -> {
                    info = R.string.msg_discovery_info_not_joined
                    status = R.string.msg_discovery_status_not_joined
                }
                MESSAGES.pullit -> {
                    status = R.string.msg_discovery_status_when_all_ready
                }
                MESSAGES.errorConnection -> {
                    info = R.string.msg_discovery_info_connection_error
                    status = R.string.msg_discovery_status_connection_error
                }
                MESSAGES.errorOffline -> {
                    info = R.string.msg_discovery_info_offline
                    status = R.string.msg_discovery_status_offline
                }
                MESSAGES.sessionStarted -> {
                    info = R.string.msg_discovery_flip_started_info
                    status = R.string.msg_discovery_flip_started_status
                }
                MESSAGES.joining-> {
                    status = R.string.msg_discovery_joining
                }
                MESSAGES.connecting-> {
                    status = R.string.msg_connecting
                }
                else -> {
                }
            }
            // Both ids are resolved through the stored context, so the fragment always receives
            // two strings.
            discoveryFragment!!.setInfoAndMessage(m_context.getString(info), m_context.getString(status))
        }
    }


    /**
     * Each call creates a new fragment instance. For profile, updateData is called only after the
     * show transaction has been requested.
     */
    fun showPage(page: PAGES) {
        when (page) {
            PAGES.profile -> {
                val profileFragment = ProfileFragment.newInstance()
                profileFragment.setAppManager(m_appManager!!, m_activity)
                showDialogFragment(profileFragment)
                profileFragment.updateData()
            }
            PAGES.about -> {
                val aboutFragment = AboutFragment.newInstance()
                aboutFragment.setAppManager(m_appManager!!)
                showDialogFragment(aboutFragment)
            }
            PAGES.thirdparty -> {
                showDialogFragment(ThirdpartyFragment.newInstance())
            }
        }
    }


    /**
     * Any fragment already tagged "dialog" is removed in the same transaction that shows the new
     * one, so the new dialog takes its place. addToBackStack lets Back undo the whole transaction.
     */
    private fun showDialogFragment(dialogFragment: DialogFragment) {

        val fragmentTransaction =
            m_activity.supportFragmentManager.beginTransaction()
        val prev = m_activity.supportFragmentManager.findFragmentByTag("dialog")

        if (prev != null) {
            fragmentTransaction.remove(prev)
        }
        fragmentTransaction.addToBackStack(null)
        dialogFragment.show(fragmentTransaction, "dialog")
    }

    /**
     * Stops at the first page, so currentItem never goes below 0.
     */
    fun previousPage() {
        if (viewpager.currentItem > 0) {
            viewpager.currentItem = viewpager.currentItem - 1
        }
    }

    /**
     * The guard compares against childCount, which is the number of page views attached to the
     * pager, not the adapter's page count. The offscreen limit of 2 keeps that number to the pages
     * near the current one.
     */
    fun nextPage() {
        val next = viewpager.currentItem + 1
        if (viewpager.childCount >= next) {
            viewpager.currentItem = next
        }
    }

    /**
     * The data is refreshed before the jump, so the session end page shows current values when it
     * appears.
     */
    fun showEndOfSessionScreen()  {
        if (sessionEndFragment != null ) {
            sessionEndFragment!!.updateData()
        }
        viewpager.currentItem = sessionEndFragmentIndex
    }
    fun refreshEndOfSessionData()  {
        if (sessionEndFragment != null ) {
            sessionEndFragment!!.updateData()
        }
    }

    /**
     * Does nothing if no adapter was given through setNearbyUserListAdapter.
     */
    fun refreshNearbyUserListAdapter()  {
        nearbyUserListAdapter?.notifyDataSetChanged()
    }
    /**
     * This method and the discovery forwarders below do nothing before setupViewPager has created
     * discoveryFragment.
     */
    fun setSwitchState(on: Boolean) {
        if (discoveryFragment!=null) discoveryFragment!!.setSwitchState(on)
    }

    fun setSwitchEnabled(enabled: Boolean) {
        if (discoveryFragment != null) discoveryFragment!!.setSwitchEnabled(enabled)
    }

    /**
     * Jumps straight to the recorded position, which is 6 on a first start and 1 on a second
     * start.
     */
    fun showDiscoveryPage() {
        viewpager.currentItem = discoveryFragmentIndex
    }

    fun showSecondStartMessages() {
        // welcomeFragment exists only after setupViewPager; before that this call does nothing.
        if (welcomeFragment!=null) welcomeFragment!!.showSecondStartMessages()
    }

    fun setBackgroundSwitch(set: Boolean) {
        if (discoveryFragment != null) discoveryFragment!!.setBackgroundSwitch(set)
    }

    fun moveSwitchBack() {
        if (discoveryFragment != null) discoveryFragment!!.moveSwitchBack()
    }

    fun clearStatusTexts() {
        if (discoveryFragment != null) discoveryFragment!!.clearStatusTexts()
    }

    fun showDiscoveryList() {
        if (discoveryFragment != null) discoveryFragment!!.showDiscoveryList()
    }


}
