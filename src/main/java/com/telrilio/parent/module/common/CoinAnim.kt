/*
 * Plays a coin-reward overlay over an activity. The overlay is inflated once per `CoinAnim` and
 * reused on each call. `showAnim` attaches it to the window's decor view, plays a sound and a
 * Lottie animation, and scales up "+N" text after a delay. When the Lottie animation ends, the
 * overlay is hidden and detached, which lets the next call through the duplicate check.
 */
package com.telrilio.parent.module.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.telrilio.parent.R
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.SimplePlayer
import com.melmemex.utils.switchVisible

/*
  * 金币获取动画
 */
class CoinAnim(private val activity: Activity) {
    /**
     * The layout is inflated with no parent, so it can be added to and removed from the decor view
     * repeatedly.
     */
    private val animLayout =  LayoutInflater.from(activity).inflate(R.layout.layout_coin_anim,null)
    private val lottieAnimationView = animLayout.findViewById<LottieAnimationView>(R.id.lottieAnimationView)
    private val tv_coin_num = animLayout.findViewById<TextView>(R.id.tv_coin_num)

    /*
    *   金币动画
     */
    fun showAnim(coinNum: Int) {
        // The cast assumes the decor view is a `FrameLayout`; any other type throws here.
        val containView = activity.window.decorView as FrameLayout
        // A view with this id already in the decor view means an overlay is still showing, so the
        // call returns without playing anything or queueing the coins.
        if (containView.findViewById<View>(R.id.layout_coin_anim) != null) {
            return
        }
        // 添加图层到宿主容器
        containView.addView(animLayout)
        // The shared player gets its source set and prepared before `play` is called further down.
        val simplePlayer = SimplePlayer.getInstance(activity)
        simplePlayer.setDataSource(Media.fromAssert("coin/coin.mp3"))
        simplePlayer.prepareDataSource()
        switchVisible(lottieAnimationView,true)
        switchVisible(tv_coin_num,false)
        // The scale is zeroed together with hiding, so the text grows from nothing when its
        // animation starts.
        tv_coin_num.scaleX = 0f
        tv_coin_num .scaleY = 0f
        showTextAnim(coinNum)
        simplePlayer.play()
        lottieAnimationView.playAnimation()
        //预备好后
        lottieAnimationView.addLottieOnCompositionLoadedListener {
        }
        //播放结束后移除图层
        // The listener of an earlier run is removed first, so only this run's listener fires.
        lottieAnimationView.removeAllAnimatorListeners()
        // Removing the layout on end clears the duplicate-check id, so a later `showAnim` can run
        // again.
        lottieAnimationView.addAnimatorListener(object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                switchVisible(lottieAnimationView,false)
                switchVisible(tv_coin_num,false)
                containView.removeView(animLayout)
            }
        })
    }

    /*
   *  数字缩放动画
    */
    private fun showTextAnim(coinNum: Int) {
        // Both axes go from 0 to 1 together: with the 500 ms start delay and 500 ms duration, the
        // text appears at 0.5 s and reaches full size at 1 s.
        val animatorScaleX = ObjectAnimator.ofFloat(tv_coin_num,"scaleX",0f,1f)
        val animatorScaleY = ObjectAnimator.ofFloat(tv_coin_num,"scaleY",0f,1f)
        val animatorSet = AnimatorSet()
        tv_coin_num.text = "+$coinNum"
        animatorSet.duration=500
        animatorSet.playTogether(animatorScaleX,animatorScaleY)
        animatorSet.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The text becomes visible only when the delayed animation actually starts, not
                // when it is scheduled.
                switchVisible(tv_coin_num,true)
            }
        })
        animatorSet.startDelay = 500
        animatorSet.start()
    }

}
