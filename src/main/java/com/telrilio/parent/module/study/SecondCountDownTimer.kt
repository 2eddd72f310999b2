/*
 * Counts down whole seconds on top of CountDownTimer and reports each remaining second to an
 * optional listener. The listener gets onInit once at construction, onTick with the count before
 * it is decremented, and onFinish at the end. start resets the count, so the same instance can be
 * started again.
 */
package com.telrilio.parent.module.study

import android.os.CountDownTimer
import com.jiongbull.jlog.JLog

class SecondCountDownTimer(private var second: Int, private val secondCountDownListener: SecondCountDownListener? = null) {

    private val initSecond = second

    var isFinish = false
        private set
    
    interface SecondCountDownListener {
        fun onInit(second: Int){}
        fun onTick(second: Int){}
        fun onFinish(){}
    }

    /**
     * The duration is fixed from the constructor's value; for example, 3 gives 3000 ms with 1000
     * ms ticks.
     */
    private val countDownTimer = object : CountDownTimer(second * 1000L, 1000L) {
        override fun onFinish() {
            isFinish = true
            JLog.e("SecondCountDownTimer", "onFinish,time:${System.currentTimeMillis()}")
            secondCountDownListener?.onFinish()
        }

        override fun onTick(millisUntilFinished: Long) {
            isFinish = false
            JLog.e("SecondCountDownTimer", "millisUntilFinished:$millisUntilFinished,num:${millisUntilFinished / 1000},time:${System.currentTimeMillis()}")
            // The current count is reported before the decrement, so the first tick reports the
            // initial value.
            secondCountDownListener?.onTick(second)
            second--
        }
    }

    init {
        secondCountDownListener?.onInit(second)
    }

    fun start() {
        isFinish = false
        // Restoring the count lets a restarted timer report from the initial value again.
        second = initSecond
        countDownTimer.start()
    }

    fun cancel() {
        // isFinish reads false after cancel, even if the timer had already finished.
        isFinish = false
        countDownTimer.cancel()
    }
}
