/*
 * Carries a score with nullable URLs for a question image, question audio and answer audio.
 */
package com.telrilio.parent.module.question.bean

data class WonderfulMoment(val score: Int,
                           val questionImageUrl: String?,
                           val questionAudioUrl: String?,
                           val answeredAudioUrl: String?)
