/*
 * Hosts a review session in a single fragment container. start packs the class, task type, lesson
 * type and lesson id into the intent. onCreate unpacks them to build either AudioPlayFrag or
 * VideoPlayFrag with StudyStatus.REVIEW. Leaving with back also stops PlayManager playback.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.telrilio.parent.R
import com.telrilio.parent.module.study.LessonType
import com.telrilio.parent.module.study.StudyStatus
import com.telrilio.parent.music.PlayManager
import com.melmemex.app.BaseActivity

class MediaReviewActivity : BaseActivity(), OnFragmentInteractionListener {

    companion object {
        /**
         * lessonTypeStr is turned back into a LessonType by LessonType.parse, and courseLessonId
         * travels under the lessonId key.
         */
        fun start(context: Context, classId: Int, taskType: String, lessonTypeStr: String,
                  courseLessonId: Int) {
            val intent = Intent(context, MediaReviewActivity::class.java)
            intent.putExtra("classId", classId)
            intent.putExtra("taskType", taskType)
            intent.putExtra("lessonType", lessonTypeStr)
            intent.putExtra("lessonId", courseLessonId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithCenterToolbar(R.layout.activity_media_review)
        setCenterTitle("复习")
        val taskType = intent.getStringExtra("taskType")
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, if (taskType == "听") {
                    AudioPlayFrag.newInstance(intent.getIntExtra("classId", 0),
                            StudyStatus.REVIEW, true, LessonType.parse(intent
                            .getStringExtra("lessonType")),
                            intent.getIntExtra("lessonId", 0))
                } else {
                    VideoPlayFrag.newInstance(intent.getIntExtra("classId", 0),
                            StudyStatus.REVIEW, LessonType.parse(intent.getStringExtra("lessonType")),
                            intent.getIntExtra("lessonId", 0))
                })
                .commit()
    }

    override fun onAudioTaskFinished() {

    }

    override fun onVideoTaskFinished() {
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Playback is stopped here because PlayManager is obtained through getInstance rather than
        // owned by this activity.
        PlayManager.getInstance(this).stop()
    }
}
