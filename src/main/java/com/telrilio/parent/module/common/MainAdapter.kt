package com.telrilio.parent.module.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * One page per bottom navigation entry, in menu order.
 */
class MainAdapter(fragmentManager: FragmentManager, private val menuList: List<MenuEntity>) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = menuList[position].fragment

    override fun getCount(): Int = menuList.size

    override fun getPageTitle(position: Int): CharSequence? = menuList[position].menuItem.title
}
