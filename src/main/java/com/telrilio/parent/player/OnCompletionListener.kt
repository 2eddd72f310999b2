/*
 * Callback with one method, onComplete, for when something finishes.
 */
package com.telrilio.parent.player

interface OnCompletionListener {
    fun onComplete()
}
