/*
 * Keeps app-wide state in the system_profile preferences: the current child id as an int, and a
 * set of question intro strings already listened to. The set is read as a fresh HashSet copy,
 * changed in memory, then written back whole. clear drops both values together.
 */
package com.telrilio.parent.module.common;

import android.content.Context;
import android.text.TextUtils;

import com.melmemex.utils.EasyPreference;

import java.util.HashSet;
import java.util.Set;

public class SystemProfileUtils {

    private static final String SYSTEM_PROFILE = "system_profile";

    private static final String CURRENT_CHILD_ID = "CURRENT_CHILD_ID";

    private static final String QUESTION_ANSWER = "question_answer";


    public static void saveCurrentChild(Context context, int id) {
        EasyPreference.get(context, SYSTEM_PROFILE).addInt(CURRENT_CHILD_ID, id).commit();
    }

    /**
     * Returns 0 when no child id has been saved.
     */
    public static int getCurrentChild(Context context) {
        return EasyPreference.get(context, SYSTEM_PROFILE).getInt(CURRENT_CHILD_ID, 0);
    }

    /**
     * Null or empty intros, and intros already in the set, cause no write at all.
     */
    public static void saveQuestionIntro(Context context, String intro) {
        Set<String> set = getListenQuestionIntroSet(context);
        if (!TextUtils.isEmpty(intro) && !set.contains(intro)) {
            set.add(intro);
            EasyPreference.get(context, SYSTEM_PROFILE)
                    .addStringSet(QUESTION_ANSWER, set)
                    .commit();
        }
    }

    /**
     * Reads the whole stored set on every call.
     */
    public static boolean hadListenIntro(Context context, String intro) {
        Set<String> set = getListenQuestionIntroSet(context);
        return set.contains(intro);
    }

    /**
     * Wraps the stored set in a new HashSet so callers add to their own copy rather than to the
     * set the preference layer returned.
     */
    private static Set<String> getListenQuestionIntroSet(Context context) {
        return new HashSet<>(EasyPreference.get(context, SYSTEM_PROFILE)
                .getStringSet(QUESTION_ANSWER, new HashSet<String>()));
    }

    public static void clear(Context context) {
        EasyPreference.get(context, SYSTEM_PROFILE).clearAll().commit();
    }


}
