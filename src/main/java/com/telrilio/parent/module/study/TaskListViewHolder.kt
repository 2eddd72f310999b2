/*
 * Fills one lesson-step row. The title, type text and status text come straight from the item. The
 * parsed status and the type text together decide whether the study button is selected and which
 * icon, if any, is shown. Views are looked up once in init and reused on each bind.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.LessonTaskStep
import com.melmemex.utils.switchVisible
import com.melmemex.widget.BaseViewHolder

class TaskListViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<LessonTaskStep>(resId, parent) {

    private lateinit var tv_task_title: TextView
    private lateinit var tv_type: TextView
    private lateinit var tv_task_icon: ImageView
    private lateinit var btn_study: TextView

    override fun init(context: Context?) {
        super.init(context)
        tv_task_title = itemView.findViewById(R.id.tv_task_title)
        tv_type = itemView.findViewById(R.id.tv_type)
        tv_task_icon = itemView.findViewById(R.id.tv_task_icon)
        btn_study = itemView.findViewById(R.id.btn_study)
    }

    override fun bind(item: LessonTaskStep, position: Int) {
        super.bind(item, position)
        tv_task_title.text = item.name
        tv_type.text = item.type
        btn_study.text = item.statusText
        val studyStatus = StudyStatus.parse(item.status)
        // Only NOT_STARTED leaves the button unselected. Every other parsed status selects it.
        btn_study.isSelected = if (studyStatus == StudyStatus.NOT_STARTED) {
            false
        } else {
            true
        }

        // The type text picks the icon: "看" shows the video icon, "听" shows the record icon, and
        // anything else hides the icon.
        when (item.type) {
            "看" -> {
                tv_task_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_task_video))
                tv_task_icon.switchVisible(true)
                // A "看" step in STUDY status whose listenCompletedFlag is false goes back to
                // unselected. A null flag keeps it selected, because the check is an equality with
                // false.
                if (item.status == StudyStatus.STUDY.value && item.listenCompletedFlag == false) {
                    btn_study.isSelected = false
                }
            }
            "听" -> {
                tv_task_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_task_record))
                tv_task_icon.switchVisible(true)
            }
            else -> {
                // Holders are recycled, so the icon must be reset here. Otherwise a row reused
                // from a "看" or "听" step would keep that step's icon.
                tv_task_icon.switchVisible(false)
            }
        }
    }
}
