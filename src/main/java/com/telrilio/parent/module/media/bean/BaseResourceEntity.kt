package com.telrilio.parent.module.media.bean

/**
 * Common view of a playable resource; duration is in milliseconds for audio.
 */
interface BaseResourceEntity {
    /**名称*/
    val name: String
    /**时长*/
    val duration: Long
    /**媒体类型*/
    val type: String
    /**媒体地址*/
    val url: String
}
