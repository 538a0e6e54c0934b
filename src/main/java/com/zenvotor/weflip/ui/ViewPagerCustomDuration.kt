package com.zenvotor.weflip.ui

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

/**
 * The app's page container.
 */
class ViewPagerCustomDuration(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
