/*
 * Launches MainActivity under Robolectric and idles the main looper. It then prints the session
 * label, the current page index and the text of every shown TextView on that page.
 */
package com.zenvotor.weflip

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what the screen
 * shows: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        println("session: " + activity.findViewById<TextView>(R.id.session).text)
        println("page " + pager.currentItem + ":")
        printTexts((pager.adapter as AppViewPagerAdapter).getItem(pager.currentItem).requireView())
    }

    /**
     * Walks the view tree depth-first. Buttons are TextViews, so their labels print too, while
     * hidden views are skipped.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
