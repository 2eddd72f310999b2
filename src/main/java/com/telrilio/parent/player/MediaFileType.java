/*
 * Source-retained int codes for where a media item lives, which SimplePlayer.parseMediaSource
 * switches on to choose a data source.
 */
package com.telrilio.parent.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MediaFileType {

    /**
     * 文件
     */
    int FILE = 0x001;

    /**
     * assets目录
     */
    int ASSERT = 0x002;

    /**
     * 网络
     */
    int NET = 0x003;
}
