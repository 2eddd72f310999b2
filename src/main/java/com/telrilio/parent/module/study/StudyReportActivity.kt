/*
 * Shows study reports in tabs, one fragment per supported StudyReportType, and handles sharing
 * requested from the student report page. showShareDialog opens the share dialog with this
 * activity as its listener. The chosen platform goes to a SharePosterPresenter that is created on
 * first use and released in onDestroy.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.telrilio.parent.module.share.SharePosterPresenter
import com.telrilio.parent.module.share.StudentReportShareDialog
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.Tab
import com.telrilio.parent.module.study.bean.TabItem
import com.melmemex.app.BaseFragment
import com.umeng.socialize.bean.SHARE_MEDIA
import java.util.ArrayList

class StudyReportActivity : BaseTabActivity(), StudentReportShareDialog.OnShareListener {
    private var sharePosterPresenter: SharePosterPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCenterTitle("学习报告")
    }

    override fun initTab(): ArrayList<TabItem> {
        val list = ArrayList<TabItem>()
        // Tabs follow the enum's declaration order. UNKNOWN maps to null and gets no tab, so the
        // result is course, then student.
        StudyReportType.values().forEach {
            val fragment: BaseFragment? = when (it) {
                StudyReportType.COURSE -> CourseStudyReportFragment()
                StudyReportType.STUDENT -> StudentStudyReportFragment()
                else -> null
            }
            if (fragment!=null){
                list.add(TabItem(Tab(it.title), fragment))
            }
        }
        return list
    }

    fun showShareDialog(){
        val shareDialog = StudentReportShareDialog.newInstance()
        shareDialog.onShareListener = this
        shareDialog.show(supportFragmentManager, StudentReportShareDialog.TAG)
    }

    override fun onShare(platform: SHARE_MEDIA) {
        if (sharePosterPresenter == null) {
            // The presenter is created lazily, so none exists unless the user picks a platform.
            sharePosterPresenter = SharePosterPresenter(this)
        }
        sharePosterPresenter?.share(platform)
    }

    override fun onDestroy() {
        super.onDestroy()
        sharePosterPresenter?.release()
        sharePosterPresenter = null
    }

    companion object {
        fun start(context: Context, classList: ArrayList<InstClass>?) {
            val intent = Intent(context, StudyReportActivity::class.java)
            // The list, which may be null, is passed under the "class_list" key.
            intent.putParcelableArrayListExtra("class_list", classList)
            context.startActivity(intent)
        }
    }
}
