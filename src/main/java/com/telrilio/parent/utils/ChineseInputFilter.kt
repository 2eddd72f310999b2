/*
 * Input filter that accepts an insertion only when every inserted character lies in a few CJK
 * ideograph, punctuation or full-width form Unicode blocks and is not one of a fixed set of
 * Chinese punctuation marks.
 */
package com.telrilio.parent.utils

import android.text.InputFilter
import android.text.Spanned

class ChineseInputFilter : InputFilter {
    /**
     * Checked before the block test, so these marks are refused even though their blocks would
     * pass.
     */
    val chineseParam = charArrayOf(
        '」', '，', '。', '？', '…', '：', '～',
        '【', '＃', '、', '％', '＊', '＆', '＄', '（', '‘',
        '’', '“', '”', '『', '〔', '｛', '【',
        '￥', '￡', '‖', '〖', '《', '「',
        '》', '〗', '】', '｝', '〕', '』', '”', '）',
        '！', '；', '—',
    )

    /**
     * Returning null keeps the edit as typed and returning an empty string drops the whole
     * inserted range, so one disallowed character in a paste rejects all of it; deletions have
     * start equal to end and pass unchanged.
     */
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int,
    ): CharSequence? {
        (start until end).forEach {
            source ?: return null
            if (!isChinese(source[it])) {
                return ""
            }
        }

        return null
    }

    private fun isChinese(c: Char): Boolean {
        chineseParam.forEach {
            if (it == c) {
                return false
            }
        }

        val ub = Character.UnicodeBlock.of(c)
        return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.GENERAL_PUNCTUATION || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
    }
}
