/*
 * Tracks live activities in one process-wide list so that every screen can be finished at once.
 * Activities are added on creation and removed on destruction, in any order. `getInstance` builds
 * the single instance lazily with double-checked locking. `clear` finishes everything still
 * tracked.
 */
package com.melmemex.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 页面堆栈管理：BaseActivity创建时入栈，销毁时出栈
 */
public class ActivityStackManager {

    /**
     * Marked volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile ActivityStackManager instance;

    /**
     * The newest entry is last. Pushing the same activity twice leaves two entries.
     */
    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        if (instance == null) {
            synchronized (ActivityStackManager.class) {
                if (instance == null) {
                    // The second null check stops two threads that both passed the first check
                    // from each creating an instance.
                    instance = new ActivityStackManager();
                }
            }
        }
        return instance;
    }

    /**
     * 入栈
     */
    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    /**
     * 出栈
     */
    public void popActivity(Activity activity) {
        // Removes the first matching entry wherever it sits, not just the top. Nothing happens if
        // the activity is absent.
        activityStack.remove(activity);
    }

    /**
     * 关闭所有页面
     */
    public void clear() {
        // A copy is walked because each finished activity pops itself again in its onDestroy.
        List<Activity> activities = new ArrayList<>(activityStack);
        // Emptied before finishing, so that each later pop from onDestroy finds nothing to remove.
        activityStack.clear();
        for (Activity activity : activities) {
            // Activities already finishing are skipped rather than finished twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
