/*
 * Renders a child's study report into an off-screen poster view and turns it into a Bitmap. init
 * fills the texts, picks one of five tree pictures from the number of topics, and places each
 * topic as a bubble around that tree with ConstraintLayout circle constraints. Image loading runs
 * as a chain of Glide requests: the avatar request, whether it succeeds or fails, starts the
 * QR-code request, and when that one finishes the view is measured, laid out and drawn into a
 * bitmap. The bitmap is handed to posterImageListener, so the listener has to be set before init
 * is called.
 */
package com.telrilio.parent.module.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.StudentStudyReport
import com.telrilio.parent.module.user.Gender
import com.telrilio.parent.utils.getHeadPlaceholder

class PosterViewHolder constructor(private val context: Context) {

    /**
     * Inflated with a null parent and never attached to a window, so the root's XML layout params
     * are ignored and the view has no size until onPosterImageReady measures and lays it out by
     * hand.
     */
    private val posterView =
        LayoutInflater.from(context).inflate(R.layout.layout_poster_student_study_report, null)
    private val iv_avatar = posterView.findViewById<ImageView>(R.id.iv_avatar)
    private val tv_title = posterView.findViewById<TextView>(R.id.tv_title)
    private val tv_practice_time = posterView.findViewById<TextView>(R.id.tv_practice_time)
    private val tv_speck_time = posterView.findViewById<TextView>(R.id.tv_speck_time)
    private val tv_listen_time = posterView.findViewById<TextView>(R.id.tv_listen_time)
    private val tv_slogan = posterView.findViewById<TextView>(R.id.tv_slogan)
    private val iv_qrcode = posterView.findViewById<ImageView>(R.id.iv_qrcode)
    private val iv_tree = posterView.findViewById<ImageView>(R.id.iv_tree)
    private val iv_logo = posterView.findViewById<ImageView>(R.id.iv_logo)
    private val layout_bubble_container =
        posterView.findViewById<ConstraintLayout>(R.id.layout_bubble_container)

    /**
     * A null report returns before anything is set or loaded, so no bitmap is ever delivered.
     * Bubbles are only ever added to layout_bubble_container, so a second call stacks a new set on
     * top of the first.
     */
    fun init(studyReport: StudentStudyReport?) {
        if (studyReport == null) {
            return
        }

        // Falls back from englishName to realName and then to an empty string: a report with
        // englishName "" and realName "Lily" is shown as "Lily".
        var childName = studyReport.englishName
        val childRealName = studyReport.realName
        if (childName.isNullOrEmpty()) {
            childName = if (childRealName.isNullOrEmpty()) {
                ""
            } else {
                childRealName
            }
        }
        tv_slogan.text = "${childName}宝宝的英语技能树"

        // The span colors only the day count. For studyDays 12 the text ends in "语12天了", and the
        // span runs from the index after "语" to the index of "天", which covers "12".
        val dayText = "语${studyReport.studyDays}天了"
        val studyInfo = "${childName}宝宝,学英$dayText"
        val builder = SpannableString(studyInfo)
        val colorSpan =
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary))
        // lastIndexOf is used because dayText is the tail of studyInfo, so the last "语" and the
        // last "天" are always the ones inside it, even if the child's name contains those
        // characters.
        val indexOfYu = studyInfo.lastIndexOf("语")
        val indexOfDay = studyInfo.lastIndexOf("天")
        builder.setSpan(colorSpan, indexOfYu + 1, indexOfDay, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tv_title.text = builder

        tv_practice_time.text = studyReport.topicCount.toString()
        tv_speck_time.text = studyReport.speakCount.toString()
        tv_listen_time.text = (studyReport.studyDuration / 60).toString()

        val topicList = studyReport.topicList
        // The list is shuffled in place, so the report's own topicList is reordered and a
        // different topic can take each bubble slot on every call.
        topicList?.shuffle()
        val labelCount = topicList?.size ?: 0

        // The topic count picks the tree stage: fewer than 10 gives 1, 10 to 18 gives 2, 19 to 27
        // gives 3, 28 to 35 gives 4, and 36 or more gives 5. For example, 20 topics give level 3.
        val level = when {
            labelCount < 10 -> {
                1
            }
            labelCount in 10..18 -> {
                2
            }
            labelCount in 19..27 -> {
                3
            }
            labelCount in 28..35 -> {
                4
            }
            else -> {
                5
            }
        }

        // These margins are raw pixel values and are mutated on the existing params object, then
        // written back at the end of the when block.
        val params =
            iv_tree.layoutParams as ViewGroup.MarginLayoutParams
        when (level) {
            1 -> {
                iv_tree.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tree_level_1))
                params.bottomMargin = 220
                params.leftMargin = 416
                // Level 1 covers 0 to 9 topics, and its bubble layout depends on how many there
                // are, so it is handled separately.
                initLevel1(topicList)
            }
            2 -> {
                iv_tree.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tree_level_2))
                params.bottomMargin = 180
                params.leftMargin = 330
                // Only indices 0 to 3 get their own slot. Every later topic uses the else
                // placement, so from the fifth topic on all bubbles share the same angle and
                // radius.
                topicList?.forEachIndexed { index, s ->
                    when (index) {
                        0 -> {
                            addBubbleView(s, 80f, 15f, 300)
                        }
                        1 -> {
                            addBubbleView(s, 35f, -18f, 400)
                        }
                        2 -> {
                            addBubbleView(s, 5f, 10f, 480)
                        }
                        3 -> {
                            addBubbleView(s, 330f, 10f, 450)
                        }
                        else -> {
                            addBubbleView(s, 290f, -15f, 360)
                        }
                    }
                }
            }
            3 -> {
                iv_tree.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tree_level_3))
                params.bottomMargin = 170
                params.leftMargin = 250

                topicList?.forEachIndexed { index, s ->
                    when (index) {
                        0 -> {
                            addBubbleView(s, 80f, 15f, 400)
                        }
                        1 -> {
                            addBubbleView(s, 35f, -18f, 400)
                        }
                        2 -> {
                            addBubbleView(s, 5f, 10f, 480)
                        }
                        3 -> {
                            addBubbleView(s, 330f, 10f, 420)
                        }
                        else -> {
                            addBubbleView(s, 290f, -15f, 300)
                        }
                    }
                }
            }
            4 -> {
                iv_tree.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tree_level_4))
                params.bottomMargin = 140
                params.leftMargin = 140

                topicList?.forEachIndexed { index, s ->
                    when (index) {
                        0 -> {
                            addBubbleView(s, 90f, 15f, 350)
                        }
                        1 -> {
                            addBubbleView(s, 45f, -18f, 380)
                        }
                        2 -> {
                            addBubbleView(s, 355f, 10f, 350)
                        }
                        3 -> {
                            addBubbleView(s, 310f, -10f, 300)
                        }
                        else -> {
                            addBubbleView(s, 260f, 15f, 350)
                        }
                    }
                }
            }
            else -> {
                iv_tree.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tree_level_5))
                params.bottomMargin = 140
                params.leftMargin = 65
                topicList?.forEachIndexed { index, s ->
                    when (index) {
                        0 -> {
                            addBubbleView(s, 90f, 15f, 350)
                        }
                        1 -> {
                            addBubbleView(s, 45f, -18f, 380)
                        }
                        2 -> {
                            addBubbleView(s, 5f, 10f, 350)
                        }
                        3 -> {
                            addBubbleView(s, 310f, 10f, 300)
                        }
                        else -> {
                            addBubbleView(s, 260f, -15f, 360)
                        }
                    }
                }
            }
        }
        // Setting the params back on the view makes it request a new layout with the changed
        // margins.
        iv_tree.layoutParams = params

        // The logo request runs on its own, outside the avatar and QR-code chain, so it appears in
        // the bitmap only if it finishes before onPosterImageReady draws.
        loadLogo(studyReport.instLogoUrl)
        loadHeadImage(studyReport)
    }

    /**
     * Handles level 1, where the tree holds fewer than 10 topics. The bubble angles and radii are
     * chosen by the total count: 1, 2, 3 and 4 each have their own layout, and 5 or more use the
     * five-slot layout, where index 4 and above share one slot.
     */
    private fun initLevel1(topicList: ArrayList<String>?) {
        topicList ?: return

        if (topicList.isEmpty()) {
            return
        }

        with(topicList) {
            when (size) {
                1 -> {
                    addBubbleView(this[0], 30f, 45f, 210)
                }
                2 -> {
                    forEachIndexed { index, s ->
                        if (index != 0) {
                            addBubbleView(s, 320f, 45f, 300)
                        } else {
                            addBubbleView(s, 45f, 45f, 210)
                        }
                    }
                }
                3 -> {
                    forEachIndexed { index, s ->
                        when (index) {
                            0 -> {
                                addBubbleView(s, 60f, 15f, 250)
                            }
                            1 -> {
                                addBubbleView(s, 0f, -15f, 270)
                            }
                            else -> {
                                addBubbleView(s, 300f, -10f, 350)
                            }
                        }
                    }
                }
                4 -> {
                    forEachIndexed { index, s ->
                        when (index) {
                            0 -> {
                                addBubbleView(s, 75f, 15f, 300)
                            }
                            1 -> {
                                addBubbleView(s, 30f, -15f, 300)
                            }
                            2 -> {
                                addBubbleView(s, 340f, -15f, 360)
                            }
                            else -> {
                                addBubbleView(s, 290f, -10f, 350)
                            }
                        }
                    }
                }
                else -> {
                    forEachIndexed { index, s ->
                        when (index) {
                            0 -> {
                                addBubbleView(s, 80f, 15f, 300)
                            }
                            1 -> {
                                addBubbleView(s, 35f, -18f, 450)
                            }
                            2 -> {
                                addBubbleView(s, 5f, 10f, 460)
                            }
                            3 -> {
                                addBubbleView(s, 330f, 10f, 450)
                            }
                            else -> {
                                addBubbleView(s, 290f, -15f, 360)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one bubble around the tree. The circle constraint puts the bubble's center radius
     * pixels from the center of R.id.iv_tree, at angle degrees measured clockwise from the top.
     * textAngle only rotates the label inside the bubble.
     */
    private fun addBubbleView(text: String, angle: Float, textAngle: Float, radius: Int) {
        val bubbleView =
            LayoutInflater.from(context).inflate(R.layout.layout_bubble, layout_bubble_container, false)

        // The height of 0 is a match-constraint size, which the 1:1 dimension ratio then resolves
        // against the wrapped width, so each bubble ends up square.
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, 0
        )

        val tvText = bubbleView.findViewById<TextView>(R.id.tv_text)
        tvText.text = text
        tvText.rotation = textAngle

        layoutParams.circleConstraint = R.id.iv_tree
        layoutParams.circleAngle = angle
        layoutParams.circleRadius = radius
        layoutParams.dimensionRatio = "w,1:1"

        layout_bubble_container.addView(bubbleView, layoutParams)
    }

    /**
     * The avatar is the first link of the image chain. Both listener outcomes go on to loadQCode,
     * so a missing or broken avatar still produces a poster. The same gender placeholder is used
     * as the placeholder and as the error image.
     */
    private fun loadHeadImage(studyReport: StudentStudyReport?) {
        val gender = Gender.parse(studyReport?.gender)
        val placeHolder = getHeadPlaceholder(gender)
        val qCodeUrl = studyReport?.weChatQrCodeUrl
        Glide.with(posterView)
            .load(studyReport?.avatarUrl ?: "")
            .apply(
                RequestOptions()
                    .transform(CircleCrop())
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .dontAnimate()
            )
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The URL is captured before the request starts, and the failure path still
                    // moves the chain on, with the placeholder left in iv_avatar.
                    loadQCode(qCodeUrl)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The drawable is set by hand because the listener runs before Glide updates
                    // the target, and the chain goes on to drawing right after. Returning false
                    // still lets Glide deliver the drawable to iv_avatar.
                    iv_avatar.setImageDrawable(resource)
                    loadQCode(qCodeUrl)
                    return false
                }
            })
            .into(iv_avatar)
    }

    /**
     * Both listener results return false, so Glide still handles the target itself. Setting the
     * drawable in onResourceReady only makes it visible a little earlier.
     */
    private fun loadLogo(logoUrl: String?) {
        Glide.with(posterView)
            .load(logoUrl)
            .apply(
                RequestOptions()
                    .transform(CenterInside())
                    .dontAnimate()
            )
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    iv_logo.setImageDrawable(resource)
                    return false
                }

            })
            .into(iv_logo)
    }

    /**
     * This is the last link before rendering. With no URL, it draws the poster straight away on
     * the current call; otherwise it draws after the QR image either loads or fails, and on
     * failure iv_qrcode keeps whatever it had before.
     */
    private fun loadQCode(qCodeUrl: String?) {
        if (qCodeUrl.isNullOrEmpty()) {
            onPosterImageReady()
        } else {
            Glide.with(posterView)
                .load(qCodeUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        onPosterImageReady()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // It is set here for the same reason as the avatar: Glide fills the target
                        // only after this listener returns, and onPosterImageReady draws on this
                        // very call.
                        iv_qrcode.setImageDrawable(resource)
                        onPosterImageReady()
                        return false
                    }
                })
                .into(iv_qrcode)
        }
    }

    /**
     * The view is measured with EXACTLY specs taken from the dimension resources, truncated to
     * whole pixels, and laid out at the origin. Without this, the detached view would stay at zero
     * size and draw nothing.
     */
    private fun onPosterImageReady() {
        val height = context.resources.getDimension(R.dimen.poster_height).toInt()
        val width = context.resources.getDimension(R.dimen.poster_width).toInt()
        val measureWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val measureHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        posterView.measure(measureWidth, measureHeight)
        posterView.layout(0, 0, posterView.measuredWidth, posterView.measuredHeight)
        // ARGB_8888 takes 4 bytes per pixel, so a 750 by 1334 poster uses about 4 MB. The white
        // fill keeps any transparent parts of the layout from showing as transparent in the
        // bitmap.
        val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(target)
        canvas.drawColor(Color.WHITE)
        posterView.draw(canvas)

        // If no listener is set when the chain finishes, the bitmap is simply dropped.
        posterImageListener?.onPosterImageReady(target)
    }

    interface PosterImageListener {
        fun onPosterImageReady(bitmap: Bitmap)
    }

    /**
     * This can be called synchronously from inside init when the QR URL is empty and the avatar
     * comes from Glide's memory cache, so it must be assigned before init.
     */
    var posterImageListener: PosterImageListener? = null
}
