/*
 * A bottom dialog with a close button and two WeChat share buttons. Each share button reports its
 * SHARE_MEDIA platform to onShareListener and then dismisses the dialog. A host activity that
 * implements OnShareListener is wired in automatically on attach. Otherwise a caller can assign
 * the listener directly.
 */
package com.telrilio.parent.module.share

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.telrilio.parent.R
import com.melmemex.app.BaseBottomDialogFragment
import com.umeng.socialize.bean.SHARE_MEDIA

class StudentReportShareDialog : BaseBottomDialogFragment() {

    /**
     * If this stays null, the share buttons only dismiss the dialog.
     */
    var onShareListener: OnShareListener? = null

    interface OnShareListener {
        fun onShare(platform: SHARE_MEDIA)
    }

    companion object {
        const val TAG = "StudentReportShareDialog"
        /**
         * Arguments are set to an empty Bundle.
         */
        fun newInstance(): StudentReportShareDialog {
            val dialog = StudentReportShareDialog()
            dialog.arguments = Bundle()
            return dialog
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing the interface replaces any listener assigned earlier.
        if (context is OnShareListener) {
            onShareListener = context
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_share_student_report
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btn_close)
                .setOnClickListener {dismissAllowingStateLoss() }
        requireView().findViewById<ImageView>(R.id.btn_wechat_circle)
                .setOnClickListener {
                    // The listener is notified before dismissal, while the fragment is still
                    // attached.
                    onShareListener?.onShare(SHARE_MEDIA.WEIXIN_CIRCLE)
                    dismissAllowingStateLoss() }
        requireView().findViewById<ImageView>(R.id.btn_wechat)
                .setOnClickListener {
                    onShareListener?.onShare(SHARE_MEDIA.WEIXIN)
                    dismissAllowingStateLoss() }
    }

}
