/*
 * Shows a two-page ViewPager whose adapter builds pages on demand: welcome first, download second.
 */
package it.briderix.busuniversal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ui.LayoutFragment
import app.ui.OnboardingFragment

/**
 * The first steps: a welcome page (LayoutFragment) and the download page (OnboardingFragment),
 * whose fragment wires this activity's onboardingDownloadButton to the timetable download.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<ViewPager>(R.id.onboardingViewPager)!!.adapter =
            object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = 2
                // Any position other than 0 gives the download page, and getCount limits positions
                // to 0 and 1. The layout travels in the arguments bundle, which the
                // FragmentManager restores when it recreates the fragment.
                override fun getItem(position: Int): Fragment =
                    if (position == 0) LayoutFragment.newInstance(R.layout.onboarding_welcome)
                    else OnboardingFragment().apply { arguments = Bundle().apply { putInt("layoutResId", R.layout.onboarding_download) } }
            }
    }
}
