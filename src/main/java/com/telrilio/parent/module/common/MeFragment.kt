/*
 * Shows the selected child's profile on the me tab (name, avatar, coin count and school) and opens
 * the related screens from its rows. The view is filled from UserManager when it is created. After
 * that, EventBus events keep it current: ChangeChildEvent redraws everything, while the update,
 * avatar and name events redraw only their parts. The study report row fetches the class list here
 * first, whereas the task row delegates to MainActivity.getTaskClass.
 */
package com.telrilio.parent.module.common

import android.os.Bundle
import android.view.View
import com.telrilio.parent.R
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.ChangeAvatarEvent
import com.telrilio.parent.event.ChangeChildEvent
import com.telrilio.parent.event.ChangeNameEvent
import com.telrilio.parent.event.UpdateChildEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.study.ClassScheduleActivity
import com.telrilio.parent.module.study.StudyReportActivity
import com.telrilio.parent.module.study.TaskType
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.module.user.SettingActivity
import com.telrilio.parent.module.user.UserProfileActivity
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.utils.loadHeadImg
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.utils.ButtonUtils
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.FragmentEvent
import kotlinx.android.synthetic.main.fragment_me.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MeFragment : BaseMainFragment(), View.OnClickListener {


    override fun getLayoutId(): Int = R.layout.fragment_me

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        updateUserInfo(UserManager.getCurrentChild(getContext()))
        layout_user_info.setOnClickListener(this)
        layout_change_student.setOnClickListener(this)
        layout_setting.setOnClickListener(this)
        // Outside release builds, a long press on the settings row clears IntroPreferencesManager
        // and shows a toast.
        if (MyApp.isRelease().not()) {
            layout_setting.setOnLongClickListener {
                IntroPreferencesManager.clear(getContext())
                ToastUtil.toast(getContext(), "清理成功")
                true
            }
        }
        layout_class_schedule.setOnClickListener(this)
        layout_my_task.setOnClickListener(this)
        layout_study_report.setOnClickListener(this)
        layout_coin.setOnClickListener { }
    }

    override fun onClick(view: View) {
        // Drops the click when ButtonUtils.isFastDoubleClick reports a repeat for this view id.
        if (ButtonUtils.isFastDoubleClick(view.id)) return
        when (view.id) {
            R.id.layout_user_info -> UserProfileActivity.start(getContext())
            R.id.layout_change_student -> ChooseChildActivity.start(getContext())
            R.id.layout_setting -> SettingActivity.start(getContext())
            R.id.layout_class_schedule -> ClassScheduleActivity.start(getContext())
            R.id.layout_study_report -> getAllClass()
            // Uses the hosting MainActivity's shared loader; the safe call does nothing if
            // mainActivity is null.
            R.id.layout_my_task -> mainActivity?.getTaskClass(TaskType.TODAY_TASK)
            else -> {
            }
        }
    }

    @Subscribe
    fun onReceiveEvent(changeChildEvent: ChangeChildEvent) {
        updateUserInfo(changeChildEvent.child)
    }

    @Subscribe
    fun onReceiveEvent(updateChildEvent: UpdateChildEvent) {
        // Unlike ChangeChildEvent, this leaves the school line untouched and sets the coin count
        // without a null fallback.
        val child = updateChildEvent.child
        updateName(child)
        updateAvatar(child)
        tv_coin_num.text = "${child.coinNum}"
    }

    @Subscribe
    fun onReceiveEvent(changeAvatarEvent: ChangeAvatarEvent) {
        updateAvatar(changeAvatarEvent.child)
    }

    @Subscribe
    fun onReceiveEvent(changeNameEvent: ChangeNameEvent) {
        updateName(changeNameEvent.child)
    }

    /**
     * Binding to DESTROY_VIEW stops the result from arriving after the fragment's views are gone.
     * A null or empty list shows a toast; otherwise the list is passed to StudyReportActivity.
     */
    fun getAllClass() {
        Repository.studyApi.getAllClass()
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(object : BaseSubscriber<ArrayList<InstClass>>(getProgressDialog(false)) {
                    override fun onSuccess(t: ArrayList<InstClass>?) {
                        if (t == null || t.isEmpty()) {
                            ToastUtil.toast(getContext(), "班级列表为空")
                        } else {
                            StudyReportActivity.start(getContext(), t)
                        }
                    }
                })
    }

    /**
     * A null child clears the name and school, shows 0 coins and passes null to loadHeadImg.
     * Otherwise the school line reads organization then campus, so "North" and "East" give
     * "North-East".
     */
    private fun updateUserInfo(child: Child?) {
        updateName(child)
        updateAvatar(child)
        tv_coin_num.text = "${child?.coinNum ?: 0}"
        if (child == null) tv_school.text = null else tv_school.text = "${child.organizationName}-${child.campusName}"
    }

    private fun updateName(child: Child?) {
        tv_name.text = child?.displayName
    }

    private fun updateAvatar(child: Child?) {
        iv_headImg.loadHeadImg(child)
    }
}
