package com.telrilio.parent.module.question;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 打地鼠     hit_gopher
 * 判断题     true_or_false
 * 语音评测   voice
 * 图选音     image_select_audio
 * 音选图     audio_select_image
 */

@Retention(RetentionPolicy.SOURCE)
public @interface QuestionType {

    /**
     * These strings are the raw question type keys listed above, so they must match exactly, case
     * included.
     */
    String GOPHER = "hit_gopher";

    String TRUEORFALSE = "true_or_false";

    String VOICE = "voice";

    String AUDIOBYIMAGE = "image_select_audio";

    String IMAGEBYAUDIO = "audio_select_image";
}
