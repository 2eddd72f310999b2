/*
 * A serializable classroom record pairing an answer audio URL with its start time point.
 */
package com.telrilio.parent.module.media.bean

import java.io.Serializable

/**
 * 课堂记录
 */
data class StudentClassRecord(val audioStartTimePoint: Double, val answerAudioUrl: String? = "") : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StudentClassRecord) return false
        // compareTo makes NaN equal to itself but tells 0.0 from -0.0.
        return (audioStartTimePoint.compareTo(other.audioStartTimePoint)) == 0 && answerAudioUrl == other.answerAudioUrl
    }
}
