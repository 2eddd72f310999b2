/*
 * Fills a check-in card once its data has loaded: it shows the deadline date, then either a static
 * status image or a Lottie animation, depending on the entity's flag. `init` caches the view
 * references, the dp-to-pixel sizes and the date formatter. `onComplete` reads those `lateinit`
 * fields, so `init` must run before it.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.airbnb.lottie.LottieAnimationView
import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.switchVisible

import java.text.SimpleDateFormat
import java.util.Locale

class CheckInViewHolder(@LayoutRes resId: Int, parent: ViewGroup) : BaseLoadingCardViewHolder(resId, parent,false) {


    private var lottieAnimationViewSize = 0
    private var lottieImageViewWidth=0
    private  var lottieImageViewHeight =0
    private lateinit var iv_check_in_status: ImageView
    private lateinit var tv_check_in_expire_date: TextView
    private lateinit var lottieAnimationView: LottieAnimationView

    override fun init(context: Context?) {
        super.init(context)
        lottieAnimationViewSize = DisplayUtil.dip2px(context,180f)
        lottieImageViewWidth = DisplayUtil.dip2px(context,107f)
        lottieImageViewHeight = DisplayUtil.dip2px(context,88f)
        iv_check_in_status = itemView.findViewById(R.id.iv_check_in_status)
        tv_check_in_expire_date = itemView.findViewById(R.id.tv_check_in_expire_date)
        lottieAnimationView = itemView.findViewById(R.id.lottieAnimationView)
        // The formatter is created here rather than at declaration, so `onComplete` depends on
        // `init` having run or the `lateinit` access throws.
        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }



    /**
     * Supplies the empty-state text and its drawable as a single pair.
     */
    override fun getEmptyRes(): Pair<String, Int>
        = "暂无打卡任务" to R.drawable.ic_no_data_check_in

    private lateinit var dateFormat : SimpleDateFormat

    override fun onComplete(item: CardEntity, position: Int) {
        super.onComplete(item, position)
        val checkInEntity = item.checkInfo
        // When `checkInfo` is null, none of the views are touched and they keep whatever they last
        // showed.
        if (checkInEntity != null) {
            // `endTime` is in seconds and is multiplied by 1000 to give the milliseconds the
            // formatter expects, printed as year-month-day after the deadline label.
            tv_check_in_expire_date.text =  "截止日期:" + dateFormat.format(checkInEntity.endTime * 1000)
            val showAnim = checkInEntity.needShowAnim
            // `needShowAnim` is nullable, so null is treated like false and takes the static-image
            // branch.
            if (showAnim == true) {
                switchVisible(iv_check_in_status,false)
                switchVisible(lottieAnimationView,true)
                // When a holder is rebound while its animation is still running, this check lets
                // the animation continue instead of restarting it.
                if (!lottieAnimationView.isAnimating) {
                    lottieAnimationView.playAnimation()
                }
            }else {
                switchVisible(iv_check_in_status,true)
                switchVisible(lottieAnimationView,false)
            }
        }
    }
}
