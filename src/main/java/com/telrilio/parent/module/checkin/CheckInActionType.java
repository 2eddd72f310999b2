/*
 * Int codes 0 to 4 for check-in actions. SOURCE retention keeps the annotation out of compiled
 * classes, leaving only the constants.
 */
package com.telrilio.parent.module.checkin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CheckInActionType {

    int CANCEL = 0;

    int VIDEO_COMPOSITION = 1;

    int UPLOAD_OUTPUT_FILE = 2;

    // 上传录制文件
    int UPLOAD_RECORD_FILE = 3;

    int DO_CHECK_IN = 4;
}
