// Stand-in for TopMessage (com.wizchen.topmessage): shows a TopMessage banner over the top of the resumed activity (found from the app's own process, so a service can call it) and hides it again.
package com.wizchen.topmessage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Map;

public final class TopMessageManager {

    private static final String BANNER_TAG = "com.wizchen.topmessage.banner";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TopMessageManager() {
    }

    /** A success banner that goes away by itself after duration. */
    public static void showSuccess(final String message, final String title, final TopMessage.DURATION duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final TopMessage banner = show(title, message, false);
                if (banner == null) {
                    return;
                }
                MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remove(banner);
                    }
                }, duration.millis);
            }
        });
    }

    /** An error banner that stays until one of its actions is tapped or hideMessage is called. */
    public static void showError(final String message, final String title, final TopMessage.RetryOrCancelCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final TopMessage banner = show(title, message, true);
                if (banner == null) {
                    return;
                }
                banner.addAction("重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove(banner);
                        if (callback != null) {
                            callback.onRetryClick(banner);
                        }
                    }
                });
                banner.addAction("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove(banner);
                        if (callback != null) {
                            callback.onCancelClick(banner);
                        }
                    }
                });
            }
        });
    }

    /** Removes the banner shown over this activity, if any. */
    public static void hideMessage(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View banner = activity.getWindow().getDecorView().findViewWithTag(BANNER_TAG);
                if (banner != null) {
                    remove(banner);
                }
            }
        });
    }

    /** Shows a new banner over the resumed activity in place of any earlier one; null when no activity is resumed. */
    private static TopMessage show(String title, String message, boolean error) {
        Activity activity = resumedActivity();
        if (activity == null) {
            return null;
        }
        TopMessage banner = new TopMessage(activity, title, message, error);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View old = decor.findViewWithTag(BANNER_TAG);
        if (old != null) {
            remove(old);
        }
        banner.setTag(BANNER_TAG);
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return banner;
    }

    private static void remove(View banner) {
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /** The activity of this process that is resumed now, from the process's ActivityThread; null when none is. */
    private static Activity resumedActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> records = (Map<?, ?>) activitiesField.get(activityThread);
            Field resumedField = Activity.class.getDeclaredField("mResumed");
            resumedField.setAccessible(true);
            for (Object record : records.values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && !activity.isFinishing() && resumedField.getBoolean(activity)) {
                    return activity;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            android.util.Log.w("TopMessageManager", "no resumed activity found", e);
        }
        return null;
    }
}
