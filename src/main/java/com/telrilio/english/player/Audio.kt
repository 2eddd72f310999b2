/*
 * Describes an audio source by path and type (plain file or asset), with a play-completed flag,
 * and can be passed between components as a Parcelable. Instances come only from the fromFile and
 * fromAssert factories or from a Parcel.
 */
package com.telrilio.english.player

import android.os.Parcel
import android.os.Parcelable
import com.telrilio.parent.audio.AudioFileType
import java.io.File

class Audio private constructor(
    val path: String,
    val audioFileType: Int = AudioFileType.FILE,
    var isPlayCompeleted: Boolean = false,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(path)
        writeInt(audioFileType)
        writeInt((if (isPlayCompeleted) 1 else 0))
    }

    /**
     * Fields are read back in the order writeToParcel writes them. The flag travels as 1 or 0, and
     * any other int reads as false.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readInt(),
        1 == source.readInt(),

        )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Audio> = object : Parcelable.Creator<Audio> {
            override fun createFromParcel(source: Parcel): Audio = Audio(source)
            override fun newArray(size: Int): Array<Audio?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun fromFile(path: String): Audio {
            return Audio(path)
        }

        @JvmStatic
        fun fromFile(file: File): Audio {
            return Audio(file.absolutePath)
        }

        @JvmStatic
        fun fromAssert(path: String): Audio {
            return Audio(path, AudioFileType.ASSERT)
        }
    }
}
