/*
 * Carries one month's assessment, with its time window, deadline and completion flags, and packs
 * it into an Android Parcel so it can be passed between components; writeToParcel and the Parcel
 * constructor must keep identical field order and types.
 */
package com.telrilio.parent.module.study.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MonthTest(val phase: Int,//第几个月测评
                     val instClassId: Int,//报名id
                     val gmtPhaseStartSec: Long,//开始学习本月课程的时间
                     val gmtPhaseEndSec: Long,//当月结束时间
                     @SerializedName("gmtDeadlineSec") val endTime: Long,
                     @SerializedName("completedFlag") val isFinish: Boolean,//当前用户是否已经完成当月的测评
                     @SerializedName("currentTaskFlag") val isCurrentTask: Boolean,//当前用户是否开始做本月测评
                     val title: String?,
                     val buttonText: String?,
                     var needShowAnim: Boolean // 是否需要展示动画
) : Parcelable {



    /**
     * Reads fields in writeToParcel's order; a flag is true only when its stored int is 1.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readInt(), source.readLong(), source.readLong(), source.readLong(), 1 == source.readInt(), 1 == source.readInt(), source.readString(), source.readString(), 1 == source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(phase)
        dest.writeInt(this.instClassId)
        dest.writeLong(this.gmtPhaseStartSec)
        dest.writeLong(this.gmtPhaseEndSec)
        dest.writeLong(this.endTime)
        // Flags are written as 1 or 0 to match the constructor's checks.
        dest.writeInt((if (this.isFinish) 1 else 0))
        dest.writeInt((if (this.isCurrentTask) 1 else 0))
        // Null titles and button texts survive the round trip through writeString.
        dest.writeString(this.title)
        dest.writeString(this.buttonText)
        dest.writeInt((if (this.needShowAnim) 1 else 0))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MonthTest> = object : Parcelable.Creator<MonthTest> {
            override fun createFromParcel(source: Parcel): MonthTest {
                return MonthTest(source)
            }

            // Returns a null-filled array for the framework to fill.
            override fun newArray(size: Int): Array<MonthTest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
