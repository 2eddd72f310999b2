/*
 * Describes one course file by its id, URL, MD5 checksum and local path, and passes it between
 * Android components as a Parcelable. All three strings may be null, and filePath is the only
 * mutable field.
 */
package com.telrilio.parent.module.question.bean

import android.os.Parcel
import android.os.Parcelable

data class CourseMaterial(val courseMaterialId: Int, val fileUrl:String?, val fileMd5:String?, var filePath:String?) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * This write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(courseMaterialId)
        writeString(fileUrl)
        writeString(fileMd5)
        writeString(filePath)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseMaterial> = object : Parcelable.Creator<CourseMaterial> {
            override fun createFromParcel(source: Parcel): CourseMaterial = CourseMaterial(source)
            override fun newArray(size: Int): Array<CourseMaterial?> = arrayOfNulls(size)
        }
    }
}
