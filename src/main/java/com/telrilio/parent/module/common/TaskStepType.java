/*
 * String constants for task step kinds whose values are the Chinese display labels themselves.
 */
package com.telrilio.parent.module.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TaskStepType {

    String RECORD = "听";

    String VIDEO = "看";

    String COIN = "领取积分";

}
