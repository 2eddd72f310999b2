package com.telrilio.parent.event

import com.telrilio.parent.module.media.bean.ResourceVideoEntity

/*
 *
 * @param finishVideo 完成的视频
 * @param newVideo 即将播放的视频;
 */
class VideoFinishEvent(val finishVideo: ResourceVideoEntity, val newVideo: ResourceVideoEntity)
