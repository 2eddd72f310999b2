/*
 * Bundles what a check-in job needs so it can travel inside an Intent as a Parcelable: the video
 * resource, two paths, length, album flag and optional test, class and file data. writeToParcel
 * and the Parcel constructor must handle all eleven fields in the same order and encoding, because
 * a Parcel carries no field names.
 */
package com.telrilio.parent.module.checkin.bean

import android.os.Parcel
import android.os.Parcelable

import com.telrilio.parent.module.common.bean.FileInfo
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest

data class CheckInTask(var type: Int,
                       val resourceVideoEntity: ResourceVideoEntity,
                       val videoPath: String,
                       val recordVideoPath: String,
                       val videoLength: Long,
                       val needSaveToAlbum: Boolean,
                       var monthTest: MonthTest? = null,
                       var instClass: InstClass? = null,
                       var outputFile: String? = null,
                       var recordFileInfo: FileInfo? = null,
                       var outputFileInfo: FileInfo? = null) : Parcelable {

    /**
     * Reads fields back in writeToParcel's order; the !! asserts mean a parcel holding null for
     * the video entity or either path throws NullPointerException rather than building a task.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readParcelable<ResourceVideoEntity>(ResourceVideoEntity::class.java.classLoader)!!,
        source.readString()!!,
        source.readString()!!,
        source.readLong(),
        1 == source.readInt(),
        source.readParcelable<MonthTest>(MonthTest::class.java.classLoader),
        source.readParcelable<InstClass>(InstClass::class.java.classLoader),
        source.readString(),
        source.readParcelable<FileInfo>(FileInfo::class.java.classLoader),
        source.readParcelable<FileInfo>(FileInfo::class.java.classLoader)
    )

    /**
     * Returning 0 declares that no file descriptors are among the contents.
     */
    override fun describeContents() = 0

    /**
     * Nested Parcelables are written with flags 0, and a null optional field is written as null
     * and read back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeParcelable(resourceVideoEntity, 0)
        dest.writeString(videoPath)
        dest.writeString(recordVideoPath)
        dest.writeLong(videoLength)
        // The boolean goes out as 1 or 0, and the constructor turns only 1 into true.
        dest.writeInt((if (true == needSaveToAlbum) 1 else 0))
        dest.writeParcelable(monthTest, 0)
        dest.writeParcelable(instClass, 0)
        dest.writeString(outputFile)
        dest.writeParcelable(recordFileInfo, 0)
        dest.writeParcelable(outputFileInfo, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckInTask> = object : Parcelable.Creator<CheckInTask> {
            override fun createFromParcel(source: Parcel): CheckInTask = CheckInTask(source)
            override fun newArray(size: Int): Array<CheckInTask?> = arrayOfNulls(size)
        }
    }

}
