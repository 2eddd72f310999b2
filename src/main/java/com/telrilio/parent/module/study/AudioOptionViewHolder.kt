/*
 * Displays one audio answer choice for a study exercise, with a line of text, a speaker icon and a
 * mask layer over its background. The screen calls the show methods to move the option between
 * normal, playing, disabled, right and wrong looks, each swapping drawables and sometimes starting
 * an animation. A touch listener set in init shifts the option down while it is held and lets the
 * touch carry on to click handling. entranceAnim chains a slide-up of the whole item with a
 * scale-in of the speaker before calling back.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrilio.parent.R
import com.telrilio.parent.utils.getOptionRightAnim
import com.telrilio.parent.utils.getOptionShowFromBelowAnim
import com.telrilio.parent.utils.getOptionWrongAnim
import com.telrilio.parent.utils.getScaleEntranceAnim
import com.melmemex.utils.ViewUtils
import com.melmemex.utils.switchVisible

class AudioOptionViewHolder(context: Context, parent: ViewGroup) : OptionViewHolder(context, R.layout.item_choice_audio_option, parent) {

    private val layout_option = view.findViewById<View>(R.id.layout_option)

    private val textView = view.findViewById<TextView>(R.id.textView)


    val iv_speaker = view.findViewById<ImageView>(R.id.iv_speaker)
    val maskView = view.findViewById<View>(R.id.maskView)

    fun bindData(text: String) {
        textView.text = text
    }

    /**
     * Returns the option to its idle look: the mask and plain background come back and any running
     * speaker animation is stopped, but the animated speaker image stays set until
     * showSpeakerEnabled replaces it.
     */
    fun showNormal() {
        maskView.switchVisible(true)
        ViewCompat.setBackground(layout_option, ContextCompat.getDrawable(context, R.drawable.bg_option_audio))
        ViewUtils.getAnimationDrawable(iv_speaker)?.stop()
    }

    fun showPlaying() {
        // The drawable is replaced before the animation is fetched, so the start call acts on this
        // frame list and not on the static icon.
        iv_speaker.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_option_speaker_anim_list))
        ViewUtils.getAnimationDrawable(iv_speaker)?.start()
    }

    /**
     * With showSpeaker false the icon is hidden and its image is left as it was, while the enabled
     * state is still applied to both the icon and the text.
     */
    fun showSpeakerEnabled(enable:Boolean,showSpeaker:Boolean = true){
        iv_speaker.isEnabled = enable

        textView.isEnabled = enable

        if(showSpeaker){
            ViewUtils.setVisibility(iv_speaker, View.VISIBLE)
            iv_speaker.setImageDrawable(ContextCompat.getDrawable(context,if(enable) R.drawable.ic_audio_option_speaker_2 else R.drawable.ic_audio_option_speaker_disable))
        }else{
            ViewUtils.setVisibility(iv_speaker, View.GONE)
        }
    }

    fun setSpeakerOnClickListener(onClickListener: View.OnClickListener?){
        iv_speaker.setOnClickListener(onClickListener)
    }

    fun showRight() {
        // Right and wrong both pass false to the mask, the opposite of showNormal, before the
        // result background and its animation are applied.
        maskView.switchVisible(false)
        ViewCompat.setBackground(layout_option, ContextCompat.getDrawable(context, R.drawable.bg_option_audio_right))
        getOptionRightAnim(view).start()
    }

    fun showWrong() {
        maskView.switchVisible(false)
        ViewCompat.setBackground(layout_option, ContextCompat.getDrawable(context, R.drawable.bg_option_audio_wrong))
        getOptionWrongAnim(view).start()
    }

    fun showPressing(){
        // Moves only the inner layout by the dimension, so the outer view keeps its place in the
        // list while the option looks pressed.
        layout_option.translationY = context.resources.getDimension(R.dimen.option_translationY)
    }

    fun showPressRelease(){
        layout_option.translationY = 0f
    }

    init {
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                showPressing()
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                showPressRelease()
            }
            // Returning false leaves the event unconsumed, so click listeners on the view still
            // fire after the press effect.
            false
        }
    }

    fun entranceAnim(distanceY: Float,onEnd: () -> Unit={}) {
        // The speaker scale-in starts only when the slide from below ends, and onEnd runs only
        // after both have finished.
        getOptionShowFromBelowAnim(distanceY, view) {
            getScaleEntranceAnim(iv_speaker){
                onEnd()
            }.start()
        }.start()
    }
}
