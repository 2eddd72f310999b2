/*
 * Holds a text with an overall score, a list of per-entry scores, and pronounce and fluency
 * values, and turns them into a Parcel and back through the matching constructor and CREATOR.
 */
package com.telrilio.english.module.lesson.question.sound.bean

import android.os.Parcel
import android.os.Parcelable

class BaseResultModel(
        var originText : String = "",
        var score: Double = 0.0,
        var scores: MutableList<SingleResultModel> = mutableListOf(),
        var pronounce: Double = 0.0,
        var fluency: Double = 0.0
): Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side alone misaligns
     * every later value. The !! throws if the parcel holds a null string or list.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readDouble(),
            source.createTypedArrayList(SingleResultModel.CREATOR)!!,
            source.readDouble(),
            source.readDouble()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(originText)
        writeDouble(score)
        // Each entry is written by its own writeToParcel, so the nested order must also match its
        // Parcel constructor.
        writeTypedList(scores)
        writeDouble(pronounce)
        writeDouble(fluency)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BaseResultModel> = object : Parcelable.Creator<BaseResultModel> {
            override fun createFromParcel(source: Parcel): BaseResultModel = BaseResultModel(source)
            override fun newArray(size: Int): Array<BaseResultModel?> = arrayOfNulls(size)
        }
    }

    class SingleResultModel (val char: String, val score : Double) : Parcelable {
        /**
         * Reads char, then score, the order writeToParcel uses.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readDouble()
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(char)
            writeDouble(score)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<SingleResultModel> = object : Parcelable.Creator<SingleResultModel> {
                override fun createFromParcel(source: Parcel): SingleResultModel
                    = SingleResultModel(source)

                override fun newArray(size: Int): Array<SingleResultModel?>
                    = arrayOfNulls(size)
            }
        }
    }
}
