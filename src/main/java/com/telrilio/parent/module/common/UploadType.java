/*
 * String upload type names, one each for an avatar, a check-in video and a question topic.
 */
package com.telrilio.parent.module.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UploadType {

    String HEADING = "inst_student_avatar";

    String CHECK_IN_VIDEO = "inst_student_video";

    String QUESTION_TOPIC = "inst_student_topic";

}
