/*
 * Hosts a set of tab pages for one selected class, with a title strip above a ViewPager and an
 * optional toolbar action for switching class. onCreate reads the class list and a class id from
 * the intent, or the id from saved state, asks the subclass for its tabs through initTab and binds
 * the pager to the strip. The selected class lives in mInstClass, is written to the saved state on
 * rotation, and changes only when the choose-class dialog reports back through onChooseClass,
 * which then posts a ChangeClassEvent on the default EventBus.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.telrilio.parent.R
import com.telrilio.parent.event.ChangeClassEvent
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.TabItem
import com.melmemex.app.BaseActivity

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorFlipPagerTitleView

import org.greenrobot.eventbus.EventBus

abstract class BaseTabActivity : BaseActivity(), ChooseClassDialog.OnChooseClassListener {


    private var mInstClass: InstClass? = null

    /**
     * Read-only view of the selection; it is null when the intent carried no classes.
     */
    val currentClass get() = mInstClass

    /**
     * Assigned in onCreate, so needShowClass called before then throws because the property is not
     * yet initialised.
     */
    private lateinit var instClassList: ArrayList<InstClass>

    /**
     * The switch-class menu appears only with two or more classes; one or none gives false.
     */
    fun needShowClass() = instClassList.size > 1

    fun updateCurrentItem(position: Int) {
        findViewById<ViewPager>(R.id.viewpager).currentItem = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithCenterToolbar(R.layout.activity_task_list)

        // A missing extra gives an empty list rather than null, so later size and find calls still
        // work.
        instClassList = intent?.getParcelableArrayListExtra<InstClass>("class_list") ?: ArrayList()

        // Saved state wins over the intent, so after recreation the class picked in the dialog is
        // kept instead of the one the screen was first opened with.
        val classId = if (savedInstanceState == null) {
            intent?.getIntExtra("classId", -1) ?: -1
        } else {
            savedInstanceState.getInt("classId", -1)
        }

        val allTab = initTab()

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = TabPagerAdapter(supportFragmentManager, allTab)

        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return allTab.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ColorFlipPagerTitleView(context)
                simplePagerTitleView.text = allTab[index].tab.title
                simplePagerTitleView.normalColor = Color.parseColor("#33373F")
                simplePagerTitleView.selectedColor = ContextCompat.getColor(context, R.color.colorPrimary)
                simplePagerTitleView.textSize = 13f
                simplePagerTitleView.setOnClickListener { v -> viewPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val linePagerIndicator = LinePagerIndicator(context)
                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                linePagerIndicator.lineHeight = UIUtil.dip2px(context, 4.0)
                linePagerIndicator.lineWidth = UIUtil.dip2px(context, 55.0)
                linePagerIndicator.roundRadius = UIUtil.dip2px(context, 3.5)
                linePagerIndicator.startInterpolator = AccelerateInterpolator()
                linePagerIndicator.endInterpolator = DecelerateInterpolator(2.0f)
                linePagerIndicator.setColors(ContextCompat.getColor(context, R.color.colorPrimary))
                return linePagerIndicator
            }
        }

        val magicIndicator = findViewById<MagicIndicator>(R.id.magicIndicator)
        magicIndicator.navigator = commonNavigator
        val titleContainer = commonNavigator.titleContainer
        titleContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

        // A ColorDrawable with no color set draws nothing, so this divider only adds 50dp of empty
        // space between titles through its intrinsic width.
        titleContainer.dividerDrawable = object : ColorDrawable() {
            override fun getIntrinsicWidth(): Int {
                return UIUtil.dip2px(this@BaseTabActivity, 50.0)
            }
        }
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.offscreenPageLimit = 3
        ViewPagerHelper.bind(magicIndicator, viewPager)
        if (instClassList.isNotEmpty()) {
            // An id that matches no class falls back to the first entry; for example classId -1 or
            // 7 with classes 3 and 5 selects class 3.
            mInstClass = instClassList.find {
                it.id == classId
            } ?: instClassList[0]
        }
        if (needShowClass()) {
            toolbar.inflateMenu(R.menu.menu_switch_class)
            toolbar.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.switch_class -> {
                        showDialog()
                        true
                    }

                    else -> false
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores -1 when no class is selected, which on restore finds no match and falls back to
        // the first class again.
        outState.putInt("classId", mInstClass?.id ?: -1)
    }

    abstract fun initTab(): ArrayList<TabItem>

    private fun showDialog() {
        val chooseClassDialog = ChooseClassDialog.newInstance(mInstClass, instClassList)
        chooseClassDialog.onChooseClassListener = this@BaseTabActivity
        chooseClassDialog.show(supportFragmentManager, ChooseClassDialog.TAG)
    }

    override fun onChooseClass(instClass: InstClass) {
        // The new class is stored before the event is posted, so anything handling the event and
        // reading currentClass sees the new choice.
        mInstClass = instClass
        EventBus.getDefault().post(ChangeClassEvent())
    }
}
