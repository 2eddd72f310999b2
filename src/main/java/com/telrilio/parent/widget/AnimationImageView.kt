/*
 * An image button that swaps between normal, pressed and playing drawables and plays a list of
 * Media through the shared SimplePlayer. play shows the playing drawable and starts the animation
 * drawable that ViewUtils finds for this view. It then gives the list and a wrapping callback to
 * the player. On completion, error or pause the callback calls stopPlay to restore the normal
 * image, and on start or resume it sets isPlaying. The caller's callback gets start, end,
 * completion and error, but not pause or resume.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.telrilio.parent.R
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBack
import com.telrilio.parent.player.SimplePlayer
import com.melmemex.utils.ViewUtils

class AnimationImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val TAG = "AnimationImageView"

    private var playingDrawable: Drawable? = null

    var normalDrawable: Drawable? = null

    var pressedDrawable: Drawable? = null

    /**
     * This only becomes true once the player reports a start or a resume, not when play is called.
     */
    var isPlaying = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnimationImageView)
        normalDrawable = typedArray.getDrawable(R.styleable.AnimationImageView_normalDrawable)
        pressedDrawable = typedArray.getDrawable(R.styleable.AnimationImageView_pressedDrawable)
        playingDrawable = typedArray.getDrawable(R.styleable.AnimationImageView_playingDrawable)
        // Without a pressed drawable, a press would clear the image, so the pressed image falls
        // back to the normal one.
        if (pressedDrawable == null) {
            pressedDrawable = normalDrawable
        }
        typedArray.recycle()
        setImageDrawable(normalDrawable)

        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        setImageDrawable(pressedDrawable)
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        setImageDrawable(normalDrawable)
                    }
                }
                // Returning false leaves the event unconsumed, so click listeners still fire.
                return false
            }

        })
    }

    /**
     * 播放语音
     */
    fun play(media: Media, playCallBack: PlayCallBack? = null) {
        // A single item is wrapped in a one-element list and played the same way.
        play(arrayListOf(media), playCallBack)
    }

    /**
     * 播放语音
     */
    fun play(audioList: List<Media>, playCallBack: PlayCallBack? = null) {
        setImageDrawable(playingDrawable)
        ViewUtils.getAnimationDrawable(this)?.start()

        SimplePlayer.getInstance(context)
            .setDataSource(audioList)

        // The data source and the callback are both set before prepareDataSource runs.
        SimplePlayer.getInstance(context).setPlayCallBack(object : PlayCallBack {
            override fun onComplete() {
                Log.d(TAG, "onComplete")
                stopPlay()
                playCallBack?.onComplete()
            }

            override fun onPlayStart(position: Int, media: Media) {
                Log.d(TAG, "onPlayStart")
                isPlaying = true
                playCallBack?.onPlayStart(position, media)
            }

            override fun onPlayEnd(position: Int, media: Media) {
                Log.d(TAG, "onPlayEnd")
                playCallBack?.onPlayEnd(position, media)
            }

            override fun onError(position: Int, exception: Exception) {
                Log.d(TAG, "onError")
                stopPlay()
                playCallBack?.onError(position, exception)
            }

            override fun onPause(position: Int, media: Media) {
                Log.d(TAG, "onPause")
                // A pause resets the view like a stop, but it leaves the player alone and is not
                // passed on to the caller.
                stopPlay()
            }

            override fun onResume(position: Int, media: Media) {
                Log.d(TAG, "onResume")
                setImageDrawable(playingDrawable)
                isPlaying = true
                ViewUtils.getAnimationDrawable(this@AnimationImageView)?.start()
            }
        })

        SimplePlayer.getInstance(context).prepareDataSource(true)
    }


    /**
     * By default only the view is reset; passing true also stops the shared player.
     */
    fun stopPlay(includeStopPlayer: Boolean = false) {
        isPlaying = false
        ViewUtils.getAnimationDrawable(this)?.stop()
        setImageDrawable(normalDrawable)
        if (includeStopPlayer) {
            SimplePlayer.getInstance(context).stop(false)
        }
    }

}
