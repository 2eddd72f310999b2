/*
 * Card holder whose view is built by wrapLayoutWithTitle, with a shared title bar. When
 * needLoading is true, the view also has an EmptyView that switches between loading, error,
 * no-data and content states. init looks up the optional title, more and class-switch views. bind
 * then maps the card's viewType code to an EmptyView state and calls onComplete only for loaded
 * content. Subclasses customize the card through getEmptyRes, onComplete, getCardTitle and
 * canClickMore.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.melmemex.OnRetryListener
import com.melmemex.utils.DisplayUtil
import com.melmemex.utils.changeVisible
import com.melmemex.widget.EmptyView

open class BaseLoadingCardViewHolder(@LayoutRes resId: Int, parent: ViewGroup, needLoading: Boolean = true) :
    BaseCardViewHolder(wrapLayoutWithTitle(resId, parent, needLoading)) {

    private var tv_title: TextView? = null
    private var btn_show_more_task: View? = null
    private var emptyView: EmptyView? = null
    private var layout_change_class: View? = null
    private var tv_title_class_name: TextView? = null
    /**
     * Set by CardAdapter after construction; the retry callback reads it at click time, so a later
     * assignment still takes effect.
     */
    var onItemRetryClickListener: OnItemRetryClickListener? = null

    override fun init(context: Context?) {
        super.init(context)
        tv_title = itemView.findViewById(R.id.tv_card_title)
        btn_show_more_task = itemView.findViewById(R.id.btn_show_more_task)
        emptyView = itemView.findViewById(R.id.emptyView)
        emptyView?.setOnRetryListener(object : OnRetryListener {
            override fun onRetry() {
                onItemRetryClickListener?.onItemRetryClick(null, emptyView, position)
            }
        })
        layout_change_class = itemView.findViewById(R.id.layout_change_class)
        tv_title_class_name = itemView.findViewById(R.id.tv_title_class_name)

        // The class switch is always registered for child clicks. The more button is registered
        // only if canClickMore returns true, and this is checked once at init, not per item.
        layout_change_class?.let { addOnChildItemClickListener(it) }
        if (canClickMore()) {
            btn_show_more_task?.let { addOnChildItemClickListener(it) }
        }
    }

    fun updateClassName(name: String?) {
        // A null or empty name hides the class switch; bind later resets this visibility from the
        // card state.
        layout_change_class?.let { changeVisible(it, !name.isNullOrEmpty()) }
        tv_title_class_name?.text = name
    }

    override fun bind(item: CardEntity, position: Int) {
        super.bind(item, position)
        tv_title?.text = getCardTitle(item)

        emptyView?.emptyIcon?.apply {
            val layoutParams = layoutParams
            layoutParams.height = DisplayUtil.dip2px(this@BaseLoadingCardViewHolder.context, 70f)
            setLayoutParams(layoutParams)
        }
        // class switch is shown only on the task card (type 3) once its content is loaded
        layout_change_class?.let { changeVisible(it, item.type == CardType.TODAY_TASK && item.viewType == 2147483641) }
        // The button is shown on every bind; whether it responds to clicks was decided in init.
        btn_show_more_task?.let { changeVisible(it, true) }
        item.drawableResId?.let { drawableId ->
            val drawable = ContextCompat.getDrawable(context, drawableId)
            tv_title?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
        // A code not listed here leaves the EmptyView in whatever state it last showed.
        when (item.viewType) {
            // no data
            2147483638 -> {
                // A subclass pair passes its first and second values to showNoData; a null pair
                // falls back to the default no-data view.
                getEmptyRes()?.also {
                    emptyView?.showNoData(it.first, it.second)
                } ?: emptyView?.showNoData()
            }
            // error
            2147483639 -> {
                emptyView?.showError()
            }
            // loading
            2147483640 -> {
                emptyView?.showLoading()
            }
            // content loaded
            2147483641 -> {
                // onComplete runs before showContent, so subclass content is bound before the
                // content view is shown.
                onComplete(item, position)
                emptyView?.showContent()
            }
        }
    }

    open fun getEmptyRes(): Pair<String, Int>? {
        return null
    }

    open fun onComplete(item: CardEntity, position: Int) {

    }

    open fun getCardTitle(item: CardEntity): String? {
        return item.title
    }

    open fun canClickMore(): Boolean {
        return true
    }

}
