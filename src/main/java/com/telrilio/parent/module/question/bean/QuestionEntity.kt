/*
 * Holds a lesson's topic packages and materials plus a cursor, curIndex, so answering can resume
 * where it stopped. The navigation methods move that cursor, and Parcelable carries all four
 * fields between Android components.
 */
package com.telrilio.parent.module.question.bean

import android.os.Parcel
import android.os.Parcelable

data class QuestionEntity(
    // 做题恢复的关键数据
    var courseLessonId: Int = 0,
    val courseLessonTopicList: MutableList<CourseLessonTopicPackage>,
    val courseMaterialList: MutableList<CourseMaterial>,
    var curIndex: Int = 0
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; a null list throws through !!.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.createTypedArrayList(CourseLessonTopicPackage.CREATOR)!!,
        source.createTypedArrayList(CourseMaterial.CREATOR)!!,
        source.readInt()
    )

    /**
     * Rewinds to the first page and resets every package, whereas clearAnswers below resets the
     * packages but keeps the cursor.
     */
    fun reset() {
        curIndex = 0
        for (cltp in courseLessonTopicList) {
            cltp.reset()
        }
    }

    fun clearAnswers() {
        for (cltp in courseLessonTopicList) {
            cltp.reset()
        }
    }

    /**
     * Both checks return false for an empty list; with three topics, curIndex 2 makes hasNext
     * false.
     */
    fun hasPre(): Boolean {
        return if (courseLessonTopicList.isNotEmpty()) curIndex > 0 else false
    }

    fun hasNext(): Boolean {
        return if (courseLessonTopicList.isNotEmpty()) curIndex < courseLessonTopicList.size - 1 else false
    }

    fun curPage(): CourseLessonTopicPackage {
        return courseLessonTopicList[curIndex]
    }


    /**
     * pre and next don't check bounds, so call them only after hasPre or hasNext; otherwise the
     * list access throws after curIndex has already moved.
     */
    fun pre(): CourseLessonTopicPackage {
        curIndex--
        return courseLessonTopicList[curIndex]
    }

    fun next(): CourseLessonTopicPackage {
        curIndex++
        return courseLessonTopicList[curIndex]
    }

    /**
     * True when curIndex is size minus one; an empty list gives false.
     */
    val isLastPage: Boolean get() {
        return courseLessonTopicList.size == curIndex + 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.courseLessonId)
        dest.writeTypedList(this.courseLessonTopicList)
        dest.writeTypedList(this.courseMaterialList)
        dest.writeInt(this.curIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuestionEntity> = object : Parcelable.Creator<QuestionEntity> {
            override fun createFromParcel(source: Parcel): QuestionEntity {
                return QuestionEntity(source)
            }

            override fun newArray(size: Int): Array<QuestionEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
