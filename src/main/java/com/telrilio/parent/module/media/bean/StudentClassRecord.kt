package com.telrilio.parent.module.media.bean

/**
 * 课堂记录
 */
data class StudentClassRecord(val audioStartTimePoint: Double, val answerAudioUrl: String? = ""){
    /**
     * Double.compareTo treats NaN as equal to NaN but 0.0 as different from -0.0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StudentClassRecord) return false
        return (audioStartTimePoint.compareTo(other.audioStartTimePoint)) == 0 && answerAudioUrl == other.answerAudioUrl
    }
}
