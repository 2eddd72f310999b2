/*
 * Groups the file names of short prompt sounds as string constants. Because they live in an
 * annotation type, they are implicitly public, static and final compile-time constants, and
 * callers can use them directly or mark String values with @WarnTone.
 */
package com.telrilio.parent.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention the annotation leaves nothing in the class files, while each constant's
 * value is inlined wherever it is used.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface WarnTone {
    // 开始录音提示音
    String RECORD_START = "record_start.mp3";
    // 结束录音提示音
    String RECORD_STOP = "record_stop.mp3";
    // 回答正确提示音
    String RIGHT = "right.mp3";
    /**
     * These three m4a names have no folder prefix like the mp3 names above, while most later
     * constants carry a sound/ prefix.
     */
    String EXCELLENT = "record_excellent.m4a";
    String GOOD = "record_good.m4a";
    String GREAT = "record_great.m4a";
    // 回答错误提示音
    String WRONG = "wrong.mp3";
    // 再试一次提示音
    String TRYAGAIN = "try_again.mp3";
    // 正在识别提示音
    String JUDGE_LOOP = "judge_loop.mp3";
    // 识别成功提示音
    String JUDGE_SUCCESS = "judge_success.mp3";
    // 没有听清楚再试一次提示音
    String LISTEN_AGAIN_NOT_CLEARLY = "sound/listen_again_not_clearly.m4a";
    // 选项没有听清楚提示音
    String LISTEN_AGAIN_NOT_CLEARLY_OPTION = "sound/listen_again_not_clearly_option.m4a";
    // 请选择正确图片
    String INTRO_CHOICE_PICTURE = "sound/please_choose_right_picture.m4a";
    // 请选择正确答案
    String INTRO_CHOICE_AUDIO = "sound/please_choose_right_answer.m4a";
    // 回答正确后继续课程提示音
    String ANSWER_CONTINUE = "sound/answer_continue.m4a";
    // 今日任务-收听提示音
    String TODAY_TASK_LISTEN = "sound/today_task_listen.m4a";
    // 今日任务-观看提示音
    String TODAY_TASK_WATCH = "sound/today_task_watch.m4a";
    // 今日任务-智能币提示音
    String TODAY_TASK_COIN = "sound/today_task_coin.m4a";
    // 今日任务-智能币已发放提示音
    String TODAY_TASK_COIN_RECEIVED = "sound/today_task_coin_received.m4a";
    // 按住麦克风说话
    String RECORD_WITH_PRESS_MIC = "sound/press_mic.m4a";
    // 不要着急，再试一次
    String DONT_WORRY_NOT_YET = "sound/don't_worry_not_yet.m4a";
    // 今日任务未完成提示音
    String TODAY_TASK_NOT_FINISHED = "sound/today_task_not_finished.m4a";
    // 今日任务未完成-收听提示音
    String TODAY_TASK_NOT_FINISHED_LISTEN = "sound/today_task_not_finished_listen.m4a";
    // 小报告员任务
    String REPORTER_AFTER_TASK = "sound/reporter_after_task.m4a";
}
