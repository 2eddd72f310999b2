/*
 * Declares int constants that tag kinds of intro animations. The annotation has SOURCE retention,
 * so it is dropped at compile time and only the constant values reach the running app.
 */
package com.telrilio.parent.module;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface IntroAnimType {

    int SPEAKER_CHOICE_AUDIO = 1;
    int SPEAKER = 2;
    int CHOICE_PICTURE_OPTION = 3;
    int TODAY_TASK = 4;
    int CHOICE_AUDIO_OPTION = 6;
    int TODAY_TASK_LISTEN = 7; // 任务篮子 听
    int TODAY_TASK_WATCH = 8; // 任务篮子 看
    int TODAY_TASK_COIN = 9; // 任务篮子 获取奖励
    int VOICE_RECORDER = 10; // 录音
    int VOICE_CONTINUE = 11;

    int CHOICE_JUDGE_OPTION = 12;
    int SPEAKER_JUDGE = 13;

}
