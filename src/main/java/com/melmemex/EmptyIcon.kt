/*
 * Holds an icon resource id, defaulting to 0, and an optional message.
 */
package com.melmemex

data class EmptyIcon(val iconRes: Int = 0, val message: String?)
