package com.telrilio.parent.module.study.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A class the child is enrolled in, with its current phase (阶段) and that phase's time span in
 * seconds. Equal field values mean the same class.
 */
data class InstClass(
        val id: Int,
        val name: String?,//班级名称
        val courseName: String?,//课程名称
        val phase: Int = 0,//当前阶段
        val gmtPhaseStartSec: Long = 0,//阶段开始时间
        val gmtPhaseEndSec: Long = 0//阶段结束时间
) : Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readLong(),
            source.readLong()
    )

    override fun describeContents() = 0

    /**
     * This order must match the Parcel constructor. Changing one without the other mixes up the
     * fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeString(courseName)
        writeInt(phase)
        writeLong(gmtPhaseStartSec)
        writeLong(gmtPhaseEndSec)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InstClass> = object : Parcelable.Creator<InstClass> {
            // This goes through the secondary constructor, which reads the fields in write order.
            override fun createFromParcel(source: Parcel): InstClass = InstClass(source)
            override fun newArray(size: Int): Array<InstClass?> = arrayOfNulls(size)
        }
    }
}
