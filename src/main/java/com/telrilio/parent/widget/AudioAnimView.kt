/*
 * An image view with a fixed background drawable that rotates through AlbumRotateAnimation; play
 * starts or resumes the spin, and pause holds it at its current angle.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.telrilio.parent.R

class AudioAnimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var mRotateAnimation: AlbumRotateAnimation? = null

    init {
            setBackgroundResource(R.drawable.ic_audio_anim)
            mRotateAnimation = AlbumRotateAnimation(this)
    }

    fun play() {
        mRotateAnimation?.start()
    }

    fun pause() {
        mRotateAnimation?.pause()
    }
}
