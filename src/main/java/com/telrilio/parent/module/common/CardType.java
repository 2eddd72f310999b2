/*
 * Int codes tagging kinds of cards, kept as plain constants under a source-only annotation.
 */
package com.telrilio.parent.module.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CardType {

    /**
     * DEFAULT sits at -100, outside the 1 to 6 range the other codes use.
     */
    int DEFAULT = -100;

    int USER_INFO = 1;

    int COURSE_PLAN = 2;

    int TODAY_TASK = 3;

    int CHECK_IN = 4;

    int MONTH_TEST = 5;

    int PARENT_CLASS = 6;
}
