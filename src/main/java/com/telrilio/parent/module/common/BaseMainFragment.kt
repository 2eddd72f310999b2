package com.telrilio.parent.module.common

import com.melmemex.app.BaseFragment

/**
 * Base of the pages of MainActivity's bottom navigation.
 */
abstract class BaseMainFragment : BaseFragment() {

    /**
     * The hosting MainActivity; null while the fragment is not attached to it.
     */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity
}
