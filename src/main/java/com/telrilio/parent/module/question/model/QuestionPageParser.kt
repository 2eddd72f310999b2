/*
 * Maps a topic package to the question fragment that shows it, passing the package, its index and
 * a last-page flag as fragment arguments.
 */
package com.telrilio.parent.module.question.model

import android.os.Bundle

import com.telrilio.parent.module.game.BaseQuestionFragment
import com.telrilio.parent.module.question.JudgeQuestionFragment
import com.telrilio.parent.module.question.QuestionType
import com.telrilio.parent.module.question.VoiceQuestionFragment
import com.telrilio.parent.module.question.bean.CourseLessonTopicPackage
import com.telrilio.parent.module.study.ChoiceAudioFragment
import com.telrilio.parent.module.study.ChoicePictureFragment

fun getFragment(pagePackage: CourseLessonTopicPackage, index: Int,isLastPage:Boolean = false): BaseQuestionFragment? {
    // The bundle is built before the type is checked, but it is only attached when a fragment is
    // created.
    val bundle = Bundle()
    bundle.putParcelable("entity_bundle", pagePackage)
    bundle.putInt("question_index", index)
    bundle.putBoolean("last_page", isLastPage)

    return when (pagePackage.type) {

        QuestionType.AUDIOBYIMAGE -> { //看图选音频
            ChoiceAudioFragment()
        }
        QuestionType.IMAGEBYAUDIO -> { //听音频选图
            ChoicePictureFragment()
        }

        QuestionType.VOICE -> { //录音类型，回答问题
            VoiceQuestionFragment()
        }
        QuestionType.TRUEORFALSE -> {//判断对错
            JudgeQuestionFragment()
        }
        else -> {
            // Any other type yields null, so the ?.apply below is skipped and callers must handle
            // a missing page.
            null
        }
    }?.apply {
        this.arguments = bundle
    }


}
