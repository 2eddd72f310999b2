/*
 * Pairs a Tab with its Fragment, so both travel together as one value.
 */
package com.telrilio.parent.module.study.bean

import androidx.fragment.app.Fragment

data class TabItem(val tab: Tab, val fragment: Fragment)
