/*
 * Maps a fixed tab list to pager pages: each position returns the fragment its TabItem already
 * holds, titled from that tab. The resume-only-current behaviour resumes only the visible page.
 */
package com.telrilio.parent.module.study

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.telrilio.parent.module.study.bean.TabItem

/**
 * One page per tab, titled with the tab's title.
 */
class TabPagerAdapter(fragmentManager: FragmentManager, private val tabList: ArrayList<TabItem>) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = tabList[position].fragment

    override fun getCount(): Int = tabList.size

    override fun getPageTitle(position: Int): CharSequence? = tabList[position].tab.title
}
