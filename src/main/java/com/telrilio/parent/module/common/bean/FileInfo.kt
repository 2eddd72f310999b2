/*
 * Carries a file key and URL as a Parcelable, so one can be passed between Android components.
 */
package com.telrilio.parent.module.common.bean

import android.os.Parcel
import android.os.Parcelable

data class FileInfo(
        val fileKey: String?,
        val fileUrl: String?
) : Parcelable {
    /**
     * Reads the two strings in the same order that writeToParcel writes them, so changing the
     * order on either side would swap the key and the URL.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(fileKey)
        writeString(fileUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileInfo> = object : Parcelable.Creator<FileInfo> {
            override fun createFromParcel(source: Parcel): FileInfo = FileInfo(source)
            // New array slots start as null.
            override fun newArray(size: Int): Array<FileInfo?> = arrayOfNulls(size)
        }
    }
}
