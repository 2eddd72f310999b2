package com.telrilio.parent.utils

/**
 * Events of a voice prompt dialog; each has an empty default so listeners override only what they
 * need.
 */
interface OnPromptListener {
    /** The prompt's voice started playing. */
    fun onBegin() {}

    /** The prompt's voice finished, or the dialog was closed. */
    fun onEnd() {}

    /** The dialog's action button was pressed. */
    fun onCliclAction() {}
}
