/*
 * init looks up the four views and registers the info area and the share button once per holder.
 * bind then refills the views from item.child each time the holder shows a card, so a reused
 * holder never keeps the previous child's text.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.telrilio.parent.utils.loadHeadImg

/**
 * Card of the current child: avatar, name, school and coins. The info area opens the profile and
 * the share button the study poster, both as child clicks.
 */
class UserInfoViewHolder(@LayoutRes resId: Int, parent: ViewGroup) : BaseCardViewHolder(resId, parent) {
    private lateinit var iv_headImg: ImageView
    private lateinit var tv_name: TextView
    private lateinit var tv_school: TextView
    private lateinit var tv_coin_num: TextView

    override fun init(context: Context?) {
        super.init(context)
        iv_headImg = itemView.findViewById(R.id.iv_headImg)
        tv_name = itemView.findViewById(R.id.tv_name)
        tv_school = itemView.findViewById(R.id.tv_school)
        tv_coin_num = itemView.findViewById(R.id.tv_coin_num)
        addOnChildItemClickListener(itemView.findViewById<View>(R.id.layout_index_user_info))
        addOnChildItemClickListener(itemView.findViewById<View>(R.id.btn_share_student_report))
    }

    override fun bind(item: CardEntity, position: Int) {
        super.bind(item, position)
        val child = item.child
        // The avatar is also loaded for a null child; what it then shows is left to loadHeadImg.
        iv_headImg.loadHeadImg(child)
        tv_name.text = child?.displayName
        // Joins organization and campus with a hyphen, e.g. "A" and "B" give "A-B"; with no child
        // the line is cleared.
        tv_school.text = if (child == null) null else "${child.organizationName}-${child.campusName}"
        // A missing child shows "0" coins, not an empty field.
        tv_coin_num.text = "${child?.coinNum ?: 0}"
    }
}
