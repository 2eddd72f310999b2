package com.telrilio.parent.module.study

import android.animation.ObjectAnimator
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telrilio.parent.R
import com.telrilio.parent.module.common.TaskStepType
import com.telrilio.parent.module.study.bean.TaskStep
import com.telrilio.parent.widget.RippleView
import com.telrilio.parent.widget.getShakeAnim
import com.liulishuo.magicprogresswidget.MagicProgressCircle
import com.melmemex.widget.BaseViewHolder

class TaskViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<TaskStep>(resId, parent) {

    private lateinit var tv_task_title: TextView
    private lateinit var rippleView: RippleView
    private lateinit var tv_task_study_num: TextView
    private lateinit var tv_task_total_num: TextView
    private lateinit var tv_task_study_unit: TextView
    private lateinit var iv_image: ImageView
    private lateinit var iv_lock_image: ImageView
    private lateinit var progressbar: MagicProgressCircle
    private var objectAnimator: ObjectAnimator? = null
    /**
     * Resolved once in init instead of on every bind. Both colours stay 0 until init runs.
     */
    private var grayTextColor: Int = 0
    private var normalTextColor: Int = 0

    override fun init(context: Context) {
        super.init(context)
        grayTextColor = ContextCompat.getColor(context, R.color.text_second)
        normalTextColor = ContextCompat.getColor(context, R.color.text_normal)
        tv_task_title = itemView.findViewById(R.id.tv_task_title)
        rippleView = itemView.findViewById(R.id.rippleView)
        tv_task_study_num = itemView.findViewById(R.id.tv_task_study_num)
        tv_task_total_num = itemView.findViewById(R.id.tv_task_total_num)
        tv_task_study_unit = itemView.findViewById(R.id.tv_task_study_unit)

        iv_image = itemView.findViewById(R.id.iv_image)
        iv_lock_image = itemView.findViewById(R.id.iv_lock_image)
        progressbar = itemView.findViewById(R.id.progressbar)
    }

    override fun bind(item: TaskStep, position: Int) {
        super.bind(item, position)
        tv_task_title.text = item.name
        // Example: studyNum 3, totalNum 10 and unit "lessons" show 3, /10 and (lessons). When
        // progress is hidden, all three texts are cleared so a recycled row shows no counts from
        // an earlier step.
        if (item.showProgressText) {
            tv_task_study_num.text = item.studyNum.toString()
            tv_task_total_num.text = "/" + item.totalNum
            tv_task_study_unit.text = "(${item.unit})"
        } else {
            tv_task_total_num.text = null
            tv_task_study_num.text = null
            tv_task_study_unit.text = null
        }
        progressbar.setSmoothPercent(item.percent)
        iv_image.setImageDrawable(ContextCompat.getDrawable(context, item.passDrawableRes))

        if (item.type == TaskStepType.COIN) {
            if (item.isTodo) {
                // Reuses the existing animator instead of building a new one on every bind.
                if (objectAnimator == null) {
                    objectAnimator = createShakeAnim()
                }
                objectAnimator?.start()
            } else {
                // The animator is cancelled before the reference is dropped, and the image
                // rotation is set back to 0 so it does not keep the angle where the cancelled
                // shake stopped.
                objectAnimator?.cancel()
                objectAnimator = null
                iv_image.rotation = 0f
            }
        }
        rippleView.showRipple(item.isTodo)

        // A passed step gets normal title colours, a highlighted study count and no lock. A step
        // not passed greys all four texts and shows the lock image.
        if (item.isPass) {
            tv_task_title.setTextColor(normalTextColor)
            tv_task_study_num.setTextColor(ContextCompat.getColor(context, R.color.yellow_light))
            tv_task_total_num.setTextColor(normalTextColor)
            tv_task_study_unit.setTextColor(ContextCompat.getColor(context, R.color.text_third))
            iv_lock_image.setImageDrawable(null)
        } else {
            tv_task_title.setTextColor(grayTextColor)
            tv_task_study_num.setTextColor(grayTextColor)
            tv_task_total_num.setTextColor(grayTextColor)
            tv_task_study_unit.setTextColor(grayTextColor)
            iv_lock_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_task_step_lock))
        }
    }

    private fun createShakeAnim(): ObjectAnimator {
        // Built on iv_image, so it must only run after init has looked that view up.
        return iv_image.getShakeAnim(0f)
    }


}
