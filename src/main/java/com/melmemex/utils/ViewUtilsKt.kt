/*
 * Provides View and TextView extensions, plus static wrappers for Java callers. The status bar
 * spacer takes its height from getStatusBarHeight. changeBackgroundColorRes resolves a color
 * resource and hands the result to changeBackgroundColor.
 */
@file:JvmName("ViewUtilsKt")

package com.melmemex.utils

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.melmemex.library.R
import com.melmemex.statusbar.StatusBarCompat

/**
 * 隐藏 显示
 */

fun View.switchVisible(isShow: Boolean) {
    // Hides with GONE, so the view gives up its layout space, and visibility is written only when
    // it differs.
    if (isShow && this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    } else if (!isShow && this.visibility != View.GONE) {
        this.visibility = View.GONE
    }
}

/**
 * Works like switchVisible but hides with INVISIBLE, so the view keeps its space in the layout.
 */
fun View.changeVisible(isShow: Boolean) {
    if (isShow && this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    } else if (!isShow && this.visibility != View.INVISIBLE) {
        this.visibility = View.INVISIBLE
    }
}

/**
 * Without the JvmName these wrappers would compile to the same static signature as the extensions,
 * so Java calls them as switchVisibleOf and changeVisibleOf.
 */
@JvmName("switchVisibleOf")
fun switchVisible(view: View, isShow: Boolean) = view.switchVisible(isShow)

@JvmName("changeVisibleOf")
fun changeVisible(view: View, isShow: Boolean) = view.changeVisible(isShow)

/**
 * 去掉首尾空格的文字
 */
fun TextView.trimText(): String {
    return this.text.toString().trim()
}


fun LinearLayout.addStatusBarView(color: Int = 0, isStatusBar: Boolean = true) {
    // Below KitKat nothing is added.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        val statusBarView = View(this.context)
        if (isStatusBar) {
            // When isStatusBar is set and dark mode is unsupported, color is ignored and black is
            // used.
            if (StatusBarCompat.isSupportDarkMode()){
                statusBarView.setBackgroundColor(color)
            } else {
                statusBarView.setBackgroundColor(Color.BLACK)
            }
        } else {
            statusBarView.setBackgroundColor(color)

        }
        val statusBarHeight: Int = context.getStatusBarHeight()
        statusBarView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            statusBarHeight
        )
        // Index 0 puts the spacer before every existing child.
        this.addView(statusBarView, 0)
    }
}

fun setTypeface(textView: TextView, enableCustomFont: Boolean, specialTypeface: String?) {
    val applicationContext = textView.context.applicationContext
    if (enableCustomFont) {
        // A null or empty name falls back to the asset path held in the font_hyzhengyuan_85w
        // string.
        if (TextUtils.isEmpty(specialTypeface)) {
            textView.typeface = Typeface.createFromAsset(applicationContext.assets, applicationContext.getString(R.string.font_hyzhengyuan_85w))
        } else {
            textView.typeface = Typeface.createFromAsset(applicationContext.assets, specialTypeface)
        }
    } else {
        // A null typeface returns the view to its default font.
        textView.typeface = null
    }
}


/**
 * 修改背景颜色
 */
fun View.changeBackgroundColor(color: Int) {
    // An existing ColorDrawable is mutated, so views sharing its state keep their color, and
    // recolored in place; any other background is replaced by a new one.
    val colorDrawable = (this.background as? ColorDrawable)?.apply { mutate(); setColor(color) } ?: ColorDrawable(color)
    ViewCompat.setBackground(this, colorDrawable)
}

/**
 * 修改背景颜色
 */
fun View.changeBackgroundColorRes(@ColorRes colorRes: Int) {
    // Resolves the resource to an ARGB int through the view's context.
    val color = ContextCompat.getColor(this.context, colorRes)
    this.changeBackgroundColor(color)

}
