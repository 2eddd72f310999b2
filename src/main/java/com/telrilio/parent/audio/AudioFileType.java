package com.telrilio.parent.audio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 文件播放类型：
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AudioFileType {
    /**
     * 文件路径
     */
    int FILE = 1;
    /**
     * assest 资源
     */
    int ASSERT = 2;
}
