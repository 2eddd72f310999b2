/*
 * Pairs a bottom navigation menu item with the fragment shown for it.
 */
package com.telrilio.parent.module.common

import android.view.MenuItem
import androidx.fragment.app.Fragment

data class MenuEntity(val menuItem: MenuItem, val fragment: Fragment)
