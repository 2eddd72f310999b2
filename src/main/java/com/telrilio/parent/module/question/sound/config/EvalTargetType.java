/*
 * Annotation kept only in source, holding three int constants for evaluation target kinds:
 * sentence, alpha and word.
 */
package com.telrilio.parent.module.question.sound.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE) //限制注解为源代码生命周期
public @interface EvalTargetType {
    int SENTENCE = 1;
    int ALPHA = 2;
    int WORD = 3;
}
