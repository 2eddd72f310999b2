/*
 * Describes one video lesson resource that Gson fills from JSON, with completedFlag mapped onto
 * isCompleted. It is passed between Android components as a Parcelable. It derives
 * BaseResourceEntity's type, url, duration and name from its raw fields. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. Equality and hashing both rest
 * only on material id, lesson id and lesson type.
 */
package com.telrilio.parent.module.media.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.telrilio.parent.module.study.LessonType

data class ResourceVideoEntity(val videoKey: String?, val videoUrl: String?, val videoDuration: Double,
                               val courseMaterialId: Int,
                               val courseMaterialName: String?, var watchedCount: Int,
                               var courseName: String?,
                               var coverUrl: String?,
                               var courseLessonName: String?,
                               var courseLessonId: Int?,
                               var formalLessonType: String?, var instClassId: Int?,
                               @SerializedName("completedFlag") val isCompleted: Boolean
) : BaseResourceEntity, Parcelable {
    override val type: String get() = "看"

    override val url: String get() = videoUrl ?: ""

    /**
     * Scales videoDuration by 1000 and truncates toward zero, so 12.3456 becomes 12345.
     */
    override val duration: Long get() = (videoDuration * 1000).toLong()

    /**
     * A null courseLessonName is rendered as the text "null" by the string template.
     */
    override val name: String
        get() = "${courseLessonName}-${LessonType.parse(formalLessonType).title}"

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<ResourceVideoEntity> = object : Parcelable.Creator<ResourceVideoEntity> {
            override fun createFromParcel(source: Parcel): ResourceVideoEntity = ResourceVideoEntity(source)
            override fun newArray(size: Int): Array<ResourceVideoEntity?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in the same order writeToParcel writes, and any change to one must be mirrored in the
     * other; the nullable Ints come back through readValue so null survives.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readDouble(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readString(),
            source.readValue(Int::class.java.classLoader) as Int?,
            1 == source.readInt()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(videoKey)
        writeString(videoUrl)
        writeDouble(videoDuration)
        writeInt(courseMaterialId)
        writeString(courseMaterialName)
        writeInt(watchedCount)
        writeString(courseName)
        writeString(coverUrl)
        writeString(courseLessonName)
        // writeValue keeps a null lesson id distinct from any number, which writeInt could not.
        writeValue(courseLessonId)
        writeString(formalLessonType)
        writeValue(instClassId)
        // The boolean travels as 1 or 0; the constructor treats only 1 as true.
        writeInt((if (isCompleted) 1 else 0))
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is ResourceVideoEntity -> {
                // Progress fields such as watchedCount and isCompleted are ignored, so two records
                // of the same lesson are equal.
                courseMaterialId == other.courseMaterialId && courseLessonId == other.courseLessonId && formalLessonType == other.formalLessonType
            }
            else -> false
        }
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int = uniqueId.hashCode()

    /**
     * For example, material 12, lesson null and type null give "12_null_null".
     */
    val uniqueId: String get() = "${courseMaterialId}_${courseLessonId}_${formalLessonType}"
}
