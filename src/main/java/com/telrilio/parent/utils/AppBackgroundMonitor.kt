/*
 * Tracks whether the app is in the foreground or background by listening to activity lifecycle
 * callbacks. A pause schedules a switch to background after mDelay milliseconds, and any resume
 * cancels that switch and marks the app as foreground. When going from one activity to the next,
 * the old one pauses and the new one resumes within the delay, so no change is reported.
 * Registered listeners are told only when the state really flips.
 */
package com.telrilio.parent.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log

/**
 * mDelay is in milliseconds; the default of 100 sets how long all activities must stay paused
 * before the app counts as in the background.
 */
class AppBackgroundMonitor(val mDelay: Long = 100) : Application.ActivityLifecycleCallbacks {
    private val TAG = "AppBackgroundMonitor"
    var isBackground = false
        private set
    private val mBackgroundListeners = ArrayList<BackgroundListener>()
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * monitor.
     */
    private val mHandler = Handler()

    /**
     * Saves the new value first and notifies only on a change. For example, two resumes in a row
     * give one false and then nothing.
     */
    private fun setBackground(background: Boolean) {
        Log.d(TAG, "setBackground: $background")
        val last = isBackground
        isBackground = background
        if (last != background) {
            Log.d(TAG, "setBackground: state changed")
            for (listener in mBackgroundListeners) {
                listener.onBackgroundStateChanged(background)
            }
        }
    }

    fun registerBackgroundListener(listener: BackgroundListener) {
        // Adding and removing lock on the list, so registering from other threads does not corrupt
        // it.
        synchronized(mBackgroundListeners, { mBackgroundListeners.add(listener) })
    }

    fun unregisterBackgroundListener(listener: BackgroundListener) {
        synchronized(mBackgroundListeners, { mBackgroundListeners.remove(listener) })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(TAG, "onActivityCreated: $activity")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "onActivityStarted: $activity")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "onActivityResumed: $activity")
        // Cancels a pending background switch from an earlier pause before marking the app as
        // foreground.
        mHandler.removeCallbacks(mChangeToBackgroundRunnable)
        setBackground(false)
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "onActivityPaused: $activity")
        // Posting does not cancel earlier posts, but the resume that follows removes every pending
        // copy of the runnable.
        mHandler.postDelayed(mChangeToBackgroundRunnable, mDelay)
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped: $activity")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        Log.d(TAG, "onActivitySaveInstanceState: $activity")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(TAG, "onActivityDestroyed: $activity")
    }

    /**
     * 延迟切换到后台状态，Activity 切换时（先 paused 再 resumed）
     * 会在 resumed 中被取消，避免状态抖动
     */
    private val mChangeToBackgroundRunnable = Runnable { setBackground(true) }

    interface BackgroundListener {
        /**
         * 程序进入后台或前台时会触发
         */
        fun onBackgroundStateChanged(isBackground: Boolean)
    }
}
