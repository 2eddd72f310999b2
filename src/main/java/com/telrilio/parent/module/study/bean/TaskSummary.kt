/*
 * Carries one class's listen and watch task totals and lets Android pass them between components
 * through a Parcel. The Parcel constructor must read the nine fields in the same order that
 * writeToParcel writes them. CREATOR is what the platform calls to rebuild an instance.
 */
package com.telrilio.parent.module.study.bean

import android.os.Parcel
import android.os.Parcelable

data class TaskSummary(
        val listenCompletedFlag: Boolean,
        val listenDuration: Int,//听音时长
        val goalListenDuration: Int,//目标听音时长
        val watchCompletedFlag: Boolean,
        val watchedCount: String,//课程回顾视频观看数量
        val coinQuantity: Int,
        val goalWatchedCount: String,//目标课程回顾视频观看数量
        val completedFlag: Boolean,
        val receivedFlag: Boolean//领取贝采情况 true:已领取
) : Parcelable {
    /**
     * Booleans come back as ints, where 1 means true and any other value means false. Reordering
     * these reads without changing writeToParcel would shift values into the wrong fields.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            source.readInt(),
            source.readInt(),
            1 == source.readInt(),
            source.readString(),
            source.readInt(),
            source.readString(),
            1 == source.readInt(),
            1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt((if (listenCompletedFlag) 1 else 0))
        dest.writeInt(listenDuration)
        dest.writeInt(goalListenDuration)
        dest.writeInt((if (watchCompletedFlag) 1 else 0))
        dest.writeString(watchedCount)
        dest.writeInt(coinQuantity)
        dest.writeString(goalWatchedCount)
        dest.writeInt((if (completedFlag) 1 else 0))
        dest.writeInt((if (receivedFlag) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskSummary> = object : Parcelable.Creator<TaskSummary> {
            override fun createFromParcel(source: Parcel): TaskSummary = TaskSummary(source)
            override fun newArray(size: Int): Array<TaskSummary?> = arrayOfNulls(size)
        }
    }
}
