/*
 * Wraps a lesson's courseware audio so it can act as a media resource, as a playable Song, and as
 * an Android Parcelable. Both duration views multiply the stored duration by 1000, which treats it
 * as seconds. Both names join the lesson name with the title of the lesson type. Attached class
 * records let a caller look up an answer recording by its start point.
 */
package com.telrilio.parent.module.media.bean

import android.os.Parcel
import android.os.Parcelable
import com.telrilio.parent.module.study.LessonType
import com.telrilio.parent.music.Song

data class ResourceAudioEntity(val audioUrl: String, val audioDuration: Double,
                               var courseName: String? = null,
                               var coverUrl: String? = null, var courseLessonName: String? = null,
                               var courseLessonId: Int? = null, var formalLessonType: String? = null,
                               var instClassLessonAudioList: List<StudentClassRecord>? = null) : Song(), BaseResourceEntity, Parcelable {
    /**名称*/
    override val name: String
        get() = "${courseLessonName}-${LessonType.parse(formalLessonType).title}"
    /**时长*/
    override val duration: Long
        get() = (audioDuration * 1000).toLong()
    /**媒体类型*/
    override val type: String
        get() = "听"
    /**媒体地址*/
    override val url: String
        get() = audioUrl

    /**
     * The lesson id and type are joined with no separator, so a null part appears as the text
     * "null".
     */
    override val songId: String get() {
        return "$courseLessonId$formalLessonType"
    }

    override val songUrl: String get() {
        return audioUrl
    }

    override val songName: String get() {
        return "${courseLessonName}-${LessonType.parse(formalLessonType).title}"
    }

    override val songCover: String get() {
        return coverUrl ?: ""
    }

    /**
     * This is the same millisecond value as duration, cut to Int; for example, 12.5 becomes 12500.
     */
    override val songDuration: Int get() {
        return (audioDuration * 1000).toInt()
    }

    /**检查是回答音频*/
    fun checkAnyRecord(startTime: Int): String? {
        // The return inside apply leaves the whole method. When a list is present, the result is
        // the answer URL of the first record whose start point, as Int, equals startTime, or null
        // if no record matches.
        instClassLessonAudioList?.apply {
            return find { startTime == it.audioStartTimePoint.toInt() }?.answerAudioUrl
        }
        // This line is reached only when no record list is set.
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the reading constructor exactly. The nullable id goes through
     * writeValue so that null is kept.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(audioUrl)
        dest.writeDouble(audioDuration)
        dest.writeString(courseName)
        dest.writeString(coverUrl)
        dest.writeString(courseLessonName)
        dest.writeValue(courseLessonId)
        dest.writeString(formalLessonType)
        dest.writeList(instClassLessonAudioList)
    }

    constructor(source: Parcel) : this(
    source.readString(),
    source.readDouble(),
    source.readString(),
    source.readString(),
    source.readString(),
    source.readValue(Int::class.java.classLoader) as Int?,
    source.readString(),
    ArrayList<StudentClassRecord>().apply {
        source.readList(this as List<*>, StudentClassRecord::class.java.classLoader)
    }
    )

    companion object {
        // Android looks up a static field named CREATOR, and JvmField exposes this property as
        // that field.
        @JvmField
        val CREATOR: Parcelable.Creator<ResourceAudioEntity> = object : Parcelable.Creator<ResourceAudioEntity> {
            override fun createFromParcel(source: Parcel): ResourceAudioEntity = ResourceAudioEntity(source)
            override fun newArray(size: Int): Array<ResourceAudioEntity?> = arrayOfNulls(size)
        }
    }
}
