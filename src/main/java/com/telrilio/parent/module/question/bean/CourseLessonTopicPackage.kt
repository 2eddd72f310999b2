/*
 * Carries one lesson topic's question media ids and collects the learner's answers to it, and can
 * be passed between Android components as a Parcelable. The answer methods append to resultList in
 * call order, and reset empties the list. No method removes a single entry. Parcelling writes and
 * reads the fields in one shared order, and resultList is rebuilt through AnswerResult.CREATOR.
 */
package com.telrilio.parent.module.question.bean

import android.os.Parcel
import android.os.Parcelable

data class CourseLessonTopicPackage(
        val courseLessonTopicId:Int = 0,
        val type:String = "",
        val questionImageId :Int=0, //	题目图片id
        val questionAudioId:Int=0, //	题目音频id
        val correctImageId:Int=0, // 正确图片id
        val correctAudioId:Int=0, //	正确音频id
        val wrongImageIdList:List<Int> = emptyList(), //错误图片id
        val wrongAudioIdList:List<Int> =emptyList(), //	错误音频
        val wrongPromptAudioId:Int=0, //提示音频id
        var answer :String="",
        val trueOrFalse:Boolean = false,
        val resultList:MutableList<AnswerResult> = mutableListOf()
):Parcelable{
    /**
     * The two id lists are read back with readList. Every resultList entry comes back as a plain
     * AnswerResult, whatever subclass was written.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            ArrayList<Int>().apply { source.readList(this as List<*>, Int::class.java.classLoader) },
            ArrayList<Int>().apply { source.readList(this as List<*>, Int::class.java.classLoader) },
            source.readInt(),
            source.readString(),
            source.readInt() == 1,
            source.createTypedArrayList(AnswerResult.CREATOR)
    ) {
    }

    /**
     * Each call adds a new entry, so two calls record two results. Score and voice fields keep
     * AnswerResult's defaults.
     */
    fun chooseRight(){
        resultList.add(ChoiceResult(courseLessonTopicId,true))
    }
    fun chooseWrong(){
        resultList.add(ChoiceResult(courseLessonTopicId,false))
    }
    /**
     * Appends a voice result with the given score. voicePath may be null.
     */
    fun uploadVoiceResult(score:Int,voicePath:String?){
        resultList.add(VoiceResult(courseLessonTopicId,score, voicePath))
    }

    /**
     * Clears every recorded answer but leaves the topic fields as they are.
     */
    fun reset(){
        resultList.clear()
    }


    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(courseLessonTopicId)
        writeString(type)
        writeInt(questionImageId)
        writeInt(questionAudioId)
        writeInt(correctImageId)
        writeInt(correctAudioId)
        writeList(wrongImageIdList)
        writeList(wrongAudioIdList)
        writeInt(wrongPromptAudioId)
        writeString(answer)
        writeInt(if (trueOrFalse) 1 else 0)
        writeTypedList(resultList)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CourseLessonTopicPackage> = object : Parcelable.Creator<CourseLessonTopicPackage> {
            override fun createFromParcel(source: Parcel): CourseLessonTopicPackage = CourseLessonTopicPackage(source)
            override fun newArray(size: Int): Array<CourseLessonTopicPackage?> = arrayOfNulls(size)
        }
    }
}
