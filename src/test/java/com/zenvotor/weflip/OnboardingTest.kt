/*
 * Tests the onboarding pager from a first launch. It walks the pages by pressing next and back,
 * checks the name rules and their remaining-character hint, and covers the detour to the Do Not
 * Disturb access settings. It also checks that a second launch offers a single step to discovery.
 */
package com.zenvotor.weflip

import android.content.Intent
import android.provider.Settings
import android.widget.TextView

import com.zenvotor.weflip.data.USER_STATUS
import com.zenvotor.weflip.utils.AppState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest : PhoneHarness() {

    @Test
    fun firstStartGoesThroughThePagesToDiscovery() {
        launch()
        assertEquals(0, pager.currentItem)
        // Before any session exists, the session label shows "-".
        assertEquals("-", activity.findViewById<TextView>(R.id.session).text.toString())
        click(R.id.btnNext)
        click(R.id.btnBack)
        assertEquals(0, pager.currentItem)
        // Three presses of next reach page 3, the name page.
        repeat(3) { click(R.id.btnNext) }
        assertEquals(3, pager.currentItem)
        (view(R.id.nameInput) as TextView).text = "Ann"
        click(R.id.btnNext)
        assertEquals(4, pager.currentItem)
        // With DnD access already granted, next on page 4 skips page 5 and lands on page 6, in the
        // discovery state with only the phone's own user, which is idle.
        click(R.id.btnNext)

        assertEquals(6, pager.currentItem)
        assertEquals(AppState.discovery, appManager.dataManager!!.getAppState())
        val users = appManager.getNearbyDevicesArrayList()
        assertEquals(listOf("Ann"), users.map { it.username })
        assertEquals(USER_STATUS.IDLE, users[0].status)
    }

    @Test
    fun nameRules() {
        launch()
        repeat(3) { click(R.id.btnNext) }
        val name = view(R.id.nameInput) as TextView
        // An empty name shows 20 characters remaining, and next does not leave the page or store a
        // name.
        assertEquals("20 characters remaining", text(R.id.txtInfo))
        click(R.id.btnNext)
        assertEquals(3, pager.currentItem)
        assertEquals("", appManager.getUserName())

        // A single character keeps next disabled, while 19 characters leave 1 remaining and enable
        // it.
        name.text = "A"
        assertFalse(view(R.id.btnNext).isEnabled)
        name.text = "A".repeat(19)
        assertEquals("1 character remaining", text(R.id.txtInfo))
        assertTrue(view(R.id.btnNext).isEnabled)

        name.text = "Bob"
        (name as android.widget.EditText).text.append("\n")
        idle()
        assertEquals("Bob", appManager.getUserName())
        assertEquals(4, pager.currentItem)

        // After the activity is destroyed and relaunched, the name page shows the stored name
        // again.
        controller.pause().stop().destroy()
        launch()
        repeat(3) { click(R.id.btnNext) }
        assertEquals("Bob", text(R.id.nameInput))
    }

    @Test
    fun withoutDnDAccessTheSettingsOpenAndTheAppWaits() {
        // DnD access is denied here, so page 5 is reached and its next button opens the
        // notification-policy settings. The state becomes checkDnD.
        launch(dndAccess = false)
        repeat(3) { click(R.id.btnNext) }
        (view(R.id.nameInput) as TextView).text = "Ann"
        click(R.id.btnNext)
        click(R.id.btnNext)
        assertEquals(5, pager.currentItem)

        click(R.id.btnNext)
        assertEquals(AppState.checkDnD, appManager.dataManager!!.getAppState())
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, intent.action)

        // Granting access and resuming the activity lets the app continue to page 6 and discovery.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        controller.pause().resume()
        idle()
        assertEquals(6, pager.currentItem)
        assertEquals(AppState.discovery, appManager.dataManager!!.getAppState())
    }

    @Test
    fun secondStartGoesStraightToDiscovery() {
        launchToDiscovery("Ann")
        controller.pause().stop().destroy()

        launch()
        // On a second start the first page greets the returning user, and one press of next goes
        // to page 1 in discovery with the stored name.
        assertEquals(getString(R.string.msg_welcome_back), text(R.id.txtInfo))
        assertEquals(getString(R.string.get_started), text(R.id.btnNext))
        click(R.id.btnNext)
        assertEquals(1, pager.currentItem)
        assertEquals(AppState.discovery, appManager.dataManager!!.getAppState())
        assertEquals(listOf("Ann"), appManager.getNearbyDevicesArrayList().map { it.username })
    }

    private fun getString(id: Int) = context.getString(id)
}
