/*
 * Tests the profile and about dialogs. Both are found through the fragment manager under the
 * "dialog" tag. A peer records what the phone publishes, which shows that a name change reaches
 * other phones.
 */
package com.zenvotor.weflip

import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.zenvotor.weflip.ui.fragments.ProfileFragment
import com.zenvotor.weflip.ui.fragments.ThirdpartyFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest : PhoneHarness() {

    /**
     * Both dialogs are shown under the same tag, so this returns whichever dialog is current.
     */
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment

    @Test
    fun profileShowsAndEditsTheName() {
        launchToDiscovery("Ann")
        val bob = peer("Bob")
        click(R.id.btnProfile)
        assertTrue(dialog() is ProfileFragment)
        val profile = dialog().requireView()
        val name = profile.findViewById<TextView>(R.id.nameInput)
        assertEquals("Ann", name.text.toString())
        // A user with no sessions yet shows a zero longest session and zero peeks.
        assertEquals("00:00:00", profile.findViewById<TextView>(R.id.textTimeInfo).text.toString())
        assertEquals("0", profile.findViewById<TextView>(R.id.textPeekInfo).text.toString())

        profile.findViewById<View>(R.id.btnNameEdit).performClick()
        name.text = "Anna"
        // Saving the edited name updates AppManager and republishes it, so Bob's last received
        // user carries "Anna".
        profile.findViewById<View>(R.id.btnNext).performClick()
        idle()
        assertEquals("Anna", appManager.getUserName())
        assertEquals("Anna", bob.received.last().username)

        // A one-character name is refused: the field reverts to "Anna" and the stored name is
        // unchanged.
        name.text = "A"
        profile.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("Anna", name.text.toString())
        assertEquals("Anna", appManager.getUserName())
    }

    @Test
    fun aboutOpensTheThirdPartyNotices() {
        launchToDiscovery()
        click(R.id.btnAbout)
        // The third-party button replaces the about dialog with ThirdpartyFragment under the same
        // tag.
        dialog().requireView().findViewById<View>(R.id.btnThirdparty).performClick()
        idle()
        assertTrue(dialog() is ThirdpartyFragment)
    }
}
