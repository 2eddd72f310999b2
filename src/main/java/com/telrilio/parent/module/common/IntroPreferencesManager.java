/*
 * Stores one boolean per key in the intro_profile preferences to mark an intro as shown.
 * isDisplayed reads the flag back with false as the default, and clear wipes every flag at once.
 */
package com.telrilio.parent.module.common;

import android.content.Context;

import com.melmemex.utils.EasyPreference;

public class IntroPreferencesManager {

    public static final String INTRO_TODAY_TASK = "intro_today_task";

    private static final String PROFILE_NAME = "intro_profile";

    private static final String INTRO_PREFIX = "intro";


    /**
     * Always writes true and commits it; this class has no way to set a single key back to false
     * other than clear.
     */
    public static void setDisplayed(Context context, String key) {
        EasyPreference.get(context, PROFILE_NAME)
                .addBoolean(key, true)
                .commit();
    }

    public static boolean isDisplayed(Context context, String key) {
        return EasyPreference.get(context, PROFILE_NAME).getBoolean(key, false);
    }

    /**
     * Joins the prefix and the number with an underscore, so animType 4 gives intro_4.
     */
    private static String getKey(int animType) {
        return INTRO_PREFIX + "_" + animType;
    }

    public static void clear(Context context) {
        EasyPreference.get(context, PROFILE_NAME).clearAll().commit();
    }

}
