/*
 * Holds one recorded answer to a lesson topic and passes it between Android components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order that writeToParcel
 * writes them, and CREATOR calls that constructor.
 */
package com.telrilio.parent.module.question.bean

import android.os.Parcel
import android.os.Parcelable
import com.telrilio.parent.module.question.AnswerType

open class AnswerResult(open val answerType:String =AnswerType.CHOICE, open val courseLessonTopicId:Int, open val correctFlag:Boolean? = null, open val score:Int =0, open val voiceRecordPath:String? = null,open var answeredAudioKey:String? = null,open var voiceFileUploaded:Boolean = false):
        Parcelable{
    /**
     * The reads must match writeToParcel's order. A stored 1 restores voiceFileUploaded as true,
     * and any other int restores it as false.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readInt(),
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readInt()==1
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(answerType)
        writeInt(courseLessonTopicId)
        // Unlike writeInt, writeValue keeps a null correctFlag distinct from false.
        writeValue(correctFlag)
        writeInt(score)
        writeString(voiceRecordPath)
        writeString(answeredAudioKey)
        writeInt(if(voiceFileUploaded) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnswerResult> = object : Parcelable.Creator<AnswerResult> {
            // This always builds a base AnswerResult, so after parcelling a subclass only its
            // answerType shows its kind.
            override fun createFromParcel(source: Parcel): AnswerResult = AnswerResult(source)
            override fun newArray(size: Int): Array<AnswerResult?> = arrayOfNulls(size)
        }
    }
}
