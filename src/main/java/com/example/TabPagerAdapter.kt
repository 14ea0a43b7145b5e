package com.example

import android.app.Activity
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.example.agent4d.TabFragment
import com.example.agent4d.models.Result

/**
 * One page per Result: the page count and the titles come from listResult, so a position indexes
 * it directly.
 */
class TabPagerAdapter(var context: Activity, fm: FragmentManager, var listResult: List<Result>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return TabFragment(context, listResult, position)
    }

    override fun getCount(): Int {
        return listResult.size
    }

    /** Nothing is saved, so a re-created Result shows the tabs it loads again, not the saved empty ones. */
    override fun saveState(): Parcelable? = null

    override fun getPageTitle(position: Int): CharSequence? {
        return listResult[position].name
    }

}
