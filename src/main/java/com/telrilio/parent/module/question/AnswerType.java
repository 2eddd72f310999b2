/*
 * String constants naming three answer kinds, choice, judgement and voice, as lowercase text.
 */
package com.telrilio.parent.module.question;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AnswerType {

    String CHOICE = "choice";

    String JUDGEMENT = "judgement";

    String VOICE = "voice";

}
