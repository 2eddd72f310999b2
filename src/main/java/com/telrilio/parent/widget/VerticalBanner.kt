/*
 * Shows one image on every page of a vertical ViewPager2 and steps through the pages with a
 * Runnable that reposts itself, notifying a listener when the run ends. startTurning stores the
 * image and the listener, resets the page and the interval, and posts the task. Each tick advances
 * currentPage and reposts the task until page 15 is reached or stopTurning removes it.
 */
package com.telrilio.parent.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.telrilio.parent.R
import com.telrilio.parent.utils.loadRound

class VerticalBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {



    var viewPager2: ViewPager2 = ViewPager2(context)
    var mUrl = ""
    private var mIntervalMillis: Long = 0


    private var currentPage: Int = 0

    fun interface OnTurnFinishListener {
        fun onTurnFinished()
    }

    var mOnTurnFinishListener: OnTurnFinishListener? = null

    lateinit var task: Runnable

    init {
        viewPager2.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Swipes are blocked, so only the task moves the pager.
        viewPager2.isUserInputEnabled = false
        viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
        viewPager2.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemLayout = LayoutInflater.from(parent.context).inflate(R.layout.item_vertical_banner, parent, false)
                return object : RecyclerView.ViewHolder(itemLayout) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_pic)
                imageView.loadRound(mUrl, null, R.dimen.corner_button)
            }

            override fun getItemCount(): Int {
                // Every position binds the same mUrl, so the count only needs to exceed the 15
                // pages the task visits.
                return Int.MAX_VALUE
            }
        }

        addView(viewPager2)

        mIntervalMillis = 100

        // Scrolls one page per tick, slowing down after the fifth page, and stops at page 15
        task = object : Runnable {
            override fun run() {
                // Reaching page 15 does not repost the task, so the chain ends and the listener
                // fires once.
                if (currentPage == 15) {
                    stopTurning()
                    mOnTurnFinishListener?.onTurnFinished()
                } else {
                    currentPage++
                    if (currentPage >= 5) {
                        // The delay stays 100 ms through page 4, becomes 120 at page 5 and climbs
                        // to 320 at page 15, so the final check runs 320 ms after the last scroll.
                        mIntervalMillis += 20
                    }
                    viewPager2.setCurrentItem(currentPage, true)
                    postDelayed(this, mIntervalMillis)
                }
            }
        }

    }

    fun startTurning(imagePath: String?, onTurnFinishListener: OnTurnFinishListener) {
        mUrl = imagePath ?: ""
        mOnTurnFinishListener = onTurnFinishListener
        // Rebinds the pages so they load the new mUrl.
        viewPager2.adapter?.notifyDataSetChanged()
        // Removes any pending tick, so a second call cannot run two chains at once.
        stopTurning()
        // Each run starts again from the first page at the first interval.
        currentPage = 0
        mIntervalMillis = 100
        // Jumps back to the first page without animation before the first delayed tick.
        viewPager2.setCurrentItem(currentPage, false)
        postDelayed(task, mIntervalMillis)
    }

    fun stopTurning() {
        removeCallbacks(task)
    }
}
