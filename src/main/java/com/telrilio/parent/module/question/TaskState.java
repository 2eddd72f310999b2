/*
 * Distinct int codes from 0 to 16 naming question task steps. They cover playing the question and
 * answers, right, wrong and try-again feedback, summaries, countdown, recorder and page changes.
 */
package com.telrilio.parent.module.question;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TaskState {

    int DEFAULT = 0;

    int PLAY_RIGHT_AUDIO = 1;

    int PLAY_WRONG_AUDIO = 2;

    int PLAY_TRY_AGAIN_AUDIO = 3;

    int PLAY_SUMMARY = 4;

    int NEXT_PAGE = 5;

    int RESET_QUESTION = 6;

    int PLAY_QUESTION = 7;

    int PLAY_ANSWERS = 8;

    int MOVE_SUMMARY = 9;

    int START_COUNTDOWN = 10;

    int SHOW_RECORDER = 11;

    int LOAD_QUESTION_PIC = 12;

    int JUDGE_RIGHT_LAMP1 = 13;

    int JUDGE_RIGHT_LAMP2 = 14;

    int JUDGE_WRONG_LAMP = 15;

    int JUDGE_TRY_AGAIN = 16;
}
