package com.telrilio.parent.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Rejects a whole insertion if any character in it is not an English letter or a space; a mixed
 * paste is dropped entirely, not trimmed.
 */
class EnglishInputFilter : InputFilter {

    /**
     * Returning null keeps the insertion unchanged and "" drops it; a deletion has an empty range,
     * so it always passes.
     */
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? =
        if (source == null || (start until end).all { isEnglish(source[it]) }) null else ""

    private fun isEnglish(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == ' '
}
