/*
 * Describes an audio source as a path plus a type that says whether it is a file, an asset or a
 * network resource. Instances come only from the companion factory methods, since the main
 * constructor is private. It is Parcelable, so it can travel inside Intents or Bundles.
 */
package com.telrilio.parent.player

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * Media
 *
 * @param path 音频文件目录
 * @param audioFileType 音频文件类型 1，文件目录；2，assets/目录；3，网络资源；
 */
data class Media private constructor(val path: String?, val audioFileType: Int = MediaFileType.FILE) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them: path first, then type. Changing one
     * order without the other would mix the two values up.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(path)
            writeInt(audioFileType)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmStatic
        fun fromFile(file: File): Media {
            return Media(file.absolutePath, MediaFileType.FILE)
        }

        @JvmStatic
        fun fromFile(path: String?): Media {
            return Media(path, MediaFileType.FILE)
        }

        @JvmStatic
        fun fromNet(path: String?): Media {
            return Media(path, MediaFileType.NET)
        }

        @JvmStatic
        fun fromAssert(path: String): Media {
            return Media(path, MediaFileType.ASSERT)
        }

        /**
         * Required by Parcelable to rebuild Media objects; newArray gives a null-filled array of
         * the requested size.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = object : Parcelable.Creator<Media> {
            override fun createFromParcel(source: Parcel): Media = Media(source)
            override fun newArray(size: Int): Array<Media?> = arrayOfNulls(size)
        }
    }
}
