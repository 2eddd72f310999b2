/*
 * Shows the current child's profile (Chinese and English name, gender, grade, birthday, head
 * image) and lets the user edit each field. On creation the child is read from UserManager and
 * written into the views. Each edit goes through a dialog or picker, then a
 * UserModel.modifyUserProfile request that is bound to the activity's DESTROY event. On success
 * the request updates the view, asks UserManager for the updated cached child, stores it in
 * currentChild, and for names and avatar posts an EventBus event. A new head image takes a longer
 * path: PhotoManager crop, then UploadManager upload, then a profile request with the returned
 * file key, so PhotoManager must get the saved state, the restored state and the activity results.
 */
package com.telrilio.parent.module.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import com.telrilio.parent.R
import com.telrilio.parent.common.AlterDialog
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.ChangeAvatarEvent
import com.telrilio.parent.event.ChangeNameEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.UploadType
import com.telrilio.parent.module.common.bean.FileInfo
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.module.user.model.UserModel
import com.telrilio.parent.utils.ChineseInputFilter
import com.telrilio.parent.utils.EnglishInputFilter
import com.telrilio.parent.utils.UploadManager
import com.telrilio.parent.utils.loadHeadImg
import com.telrilio.parent.widget.DatePicker
import com.jiongbull.jlog.JLog
import com.melmemex.app.BaseActivity
import com.melmemex.http.transformer.RxSchedulerHelper
import com.melmemex.photo.PhotoManager
import com.melmemex.utils.DataFormatUtil
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_user_profile.*
import org.greenrobot.eventbus.EventBus
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.util.Calendar

class UserProfileActivity : BaseActivity() {

    /**
     * Holds the activity's copy of the child and is replaced by the non-null result of
     * UserManager.updateCurrentChild after each successful edit. It is read for the gender when a
     * cropped image is uploaded and for the stored birthday when the date picker opens.
     */
    private var currentChild: Child? = null
    /**
     * Kept in a field so the input callback can dismiss its own dialog and onDestroy can dismiss
     * any dialog still open.
     */
    private var modifyChineseNameDialog: AlterDialog? = null
    private var modifyEnglishNameDialog: AlterDialog? = null
    /**
     * Assigned in onCreate before the state restore, and used afterwards by onSaveInstanceState
     * and onActivityResult.
     */
    private lateinit var photoManager: PhotoManager
    /**
     * Created on the first avatar upload and reused for later ones.
     */
    private var uploadManager: UploadManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithCenterToolbar(R.layout.activity_user_profile)
        setCenterTitle("宝贝资料")
        iv_headImg.setBorderColors(Color.parseColor("#FFD518"), Color.parseColor("#FF9B00"))
        // May be null, and then updateUserInfo leaves every view unchanged.
        currentChild = UserManager.getCurrentChild(this)
        updateUserInfo(currentChild)
        photoManager = PhotoManager(this, true)
        // The listener is attached before the restore below, so a crop that finishes after the
        // activity is recreated still reaches modifyHeadImage.
        photoManager.cropPhotoListener = object : PhotoManager.CropPhotoListener {
            override fun cropSuccess(file: File, filePath: String?) {
                // Gender is read when the crop finishes, so the head image is loaded with the
                // child's current gender.
                val gender = Gender.parse(currentChild?.gender)
                modifyHeadImage(file, gender)
            }
        }
        photoManager.onRestoreInstanceState(savedInstanceState)
        val photos = arrayListOf("拍照", "相册")
        layout_headImg.setOnClickListener {
            AlterDialog.Builder(this@UserProfileActivity)
                    .list(photos).listCallback(object : AlterDialog.ListCallback {
                        override fun onChoose(dialog: AlterDialog, view: View?, index: Int, text: CharSequence?) {
                            // The indexes follow the order of the photos list: 0 opens the camera
                            // and 1 opens the gallery.
                            when (index) {
                                0 -> onTakePhoto()
                                1 -> onChoosePhoto()
                            }
                        }
                    }).show()
        }
        layout_chinese_name.setOnClickListener { modifyChineseName() }
        // UNKNOW is removed so that a dialog position indexes genderList directly; choosing the
        // second row, for example, passes genderList[1] to modifyGender.
        val genderList = Gender.values().filter { it != Gender.UNKNOW }
        layout_gender.setOnClickListener {
            AlterDialog.Builder(this@UserProfileActivity)
                    .list(ArrayList<String>().apply {
                        genderList.forEach {
                            // One name is added per entry, in filter order, which keeps each list
                            // position equal to its index in genderList.
                            addAll(arrayListOf(it.displayName))
                        }
                    }).listCallback(object : AlterDialog.ListCallback {
                        override fun onChoose(dialog: AlterDialog, view: View?, index: Int, text: CharSequence?) {
                            modifyGender(genderList[index])
                        }
                    }).show()
        }
        // Like genderList, UNKNOW is left out so that positions in the grade dialog match
        // gradeList indexes.
        val gradeList = GradeType.values().filter { it != GradeType.UNKNOW }
        layout_grade.setOnClickListener {
            modifyEnglishNameDialog = AlterDialog.Builder(this@UserProfileActivity)
                    .list(ArrayList<String>().apply {
                        gradeList.forEach {
                            addAll(arrayListOf(it.title))
                        }
                    }).listCallback(object : AlterDialog.ListCallback {
                        override fun onChoose(dialog: AlterDialog, view: View?, index: Int, text: CharSequence?) {
                            modifyGrade(gradeList[index])
                        }
                    }).show()
        }
        layout_english_name.setOnClickListener { modifyEnglishName() }
        layout_birthday.setOnClickListener {
            val datePicker: DatePicker
            // The stored birthday is in seconds; only a positive value pre-fills the picker.
            val birthday = currentChild?.birthdaySec
            if (birthday != null && birthday > 0) {
                val calendar = Calendar.getInstance()
                // Seconds become milliseconds here; for example 86400 becomes 86,400,000, one day
                // after the epoch, read in the default time zone.
                calendar.timeInMillis = birthday * 1000
                datePicker = DatePicker.newInstance(
                        calendar[Calendar.YEAR],
                        calendar[Calendar.MONTH] + 1,
                        calendar[Calendar.DAY_OF_MONTH])
            } else {
                // With no usable birthday the picker opens on its own default date.
                datePicker = DatePicker.newInstance()
            }
            datePicker.onDateChooseListener = (object : DatePicker.OnDateChooseListener {
                override fun onDateChoose(year: Int, month: Int, day: Int) {
                    val calendar = Calendar.getInstance()
                    // The picker's 1-based month is turned back into Calendar's 0-based month.
                    // Calendar.set(year, month, day) leaves the hour, minute and second from
                    // getInstance in place, so the saved value carries the current time of day.
                    calendar.set(year, month - 1, day)
                    // Integer division drops the milliseconds; this is the same seconds unit that
                    // updateBirthday and the date picker read back.
                    modifyBirthday(calendar.timeInMillis / 1000) // 以秒单位
                }
            })
            datePicker.show(supportFragmentManager, "DatePickerDialogFragment")
        }
    }

    /**
     * Does nothing for a null child; otherwise it fills every profile view from that child.
     */
    private fun updateUserInfo(child: Child?) {
        child?.run {
            tv_chinese_name.text = chineseName
            tv_english_name.text = englishName
            tv_gender.text = Gender.parse(gender).displayName
            updateHeadImg(child)
            tv_grade.text = gradeText
            updateBirthday(birthday = birthdaySec)
        }
    }

    private fun updateHeadImg(child: Child?) {
        iv_headImg.loadHeadImg(child)
    }

    private fun updateBirthday(birthday: Long?) {
        // A missing or non-positive value clears the birthday text instead of formatting the
        // epoch.
        val text = if (birthday != null && birthday > 0) DataFormatUtil.formatUnixTime(birthday, "yyyy-MM-dd") else null
        tv_birthday.text = text
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoManager.onSaveInstanceState(outState)
    }

    /**
     * Both photo actions check and request this same set of permissions.
     */
    private val photoPerms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    /**
     * EasyPermissions calls this method again once every permission asked for under request code
     * 102 is granted, so the camera opens without a second tap.
     */
    @AfterPermissionGranted(102)
    fun onTakePhoto() {
        if (EasyPermissions.hasPermissions(this, *photoPerms)) {
            photoManager.takePhoto()
        } else {
            // The rationale string is formatted with the app name.
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_photo, getString(R.string.app_name)),
                    102, *photoPerms)
        }
    }

    /**
     * Works like onTakePhoto under request code 103, but opens the gallery once the permissions
     * are held.
     */
    @AfterPermissionGranted(103)
    fun onChoosePhoto() {
        if (EasyPermissions.hasPermissions(this, *photoPerms)) {
            photoManager.choosePhoto()
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_photo, getString(R.string.app_name)),
                    103, *photoPerms)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes camera and gallery results to PhotoManager, which in the end calls cropSuccess
        // with the cropped file.
        photoManager.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends only the gender. On success the head image is redrawn from the updated child and
     * ChangeAvatarEvent is posted, because loadHeadImg takes the whole child, gender included.
     */
    private fun modifyGender(gender: Gender) {
        UserModel.modifyUserProfile(gender = gender)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                    override fun onSuccess(t: Any) {
                        tv_gender.text = gender.displayName
                        // If UserManager returns null, only the gender text changes, and
                        // currentChild and the head image stay as they were.
                        val child = UserManager.updateCurrentChild(this@UserProfileActivity, gender = gender)
                        if (child != null) {
                            currentChild = child
                            updateHeadImg(child)
                            EventBus.getDefault().post(ChangeAvatarEvent(child))
                        }
                        ToastUtil.toast(this@UserProfileActivity, "修改性别成功")
                    }
                })
    }

    /**
     * Sends only the grade; other screens get no event for a grade change.
     */
    private fun modifyGrade(gradeType: GradeType) {
        UserModel.modifyUserProfile(gradeType = gradeType)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                    override fun onSuccess(t: Any) {
                        tv_grade.text = gradeType.title
                        val child = UserManager.updateCurrentChild(this@UserProfileActivity, gradeType = gradeType)
                        if (child != null) {
                            currentChild = child
                        }
                        ToastUtil.toast(this@UserProfileActivity, "修改年级成功")
                    }
                })
    }

    /**
     * The birthday is in seconds, as produced by the date picker callback.
     */
    private fun modifyBirthday(birthday: Long) {
        UserModel.modifyUserProfile(birthday = birthday)
                .compose(RxSchedulerHelper.io_main())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                    override fun onSuccess(t: Any) {
                        updateBirthday(birthday = birthday)
                        val child = UserManager.updateCurrentChild(this@UserProfileActivity, birthday = birthday)
                        if (child != null) {
                            currentChild = child
                        }
                        ToastUtil.toast(this@UserProfileActivity, "修改生日成功")
                    }
                })
    }

    /**
     * Works in two stages. The progress dialog is shown by hand because the upload subscriber is a
     * plain Consumer, and both upload consumers dismiss it before the profile request opens its
     * own dialog.
     */
    private fun modifyHeadImage(file: File, gender: Gender) {
        getProgressDialog(false).show()
        if (uploadManager == null)
            uploadManager = UploadManager()
        uploadManager?.upload(file, UploadType.HEADING)
                ?.compose(bindUntilEvent(ActivityEvent.DESTROY))
                ?.subscribe(object : Consumer<FileInfo> {
                    override fun accept(fileInfo: FileInfo) {
                        dismissProgressDialog()
                        // The server gets the upload's fileKey, while fileUrl is used for the view
                        // and the cached child.
                        UserModel.modifyUserProfile(avatar = fileInfo.fileKey)
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .compose(RxSchedulerHelper.io_main())
                                .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                                    override fun onSuccess(t: Any) {
                                        // Uses the gender captured when the crop finished, not the
                                        // gender on the updated child.
                                        iv_headImg.loadHeadImg(fileInfo.fileUrl, gender)
                                        val child = UserManager.updateCurrentChild(this@UserProfileActivity,
                                                avatarUrl = fileInfo.fileUrl)
                                        if (child != null) {
                                            currentChild = child
                                            EventBus.getDefault().post(ChangeAvatarEvent(child))
                                        }
                                        ToastUtil.toast(this@UserProfileActivity, "头像修改成功")
                                    }
                                })
                    }
                }, object : Consumer<Throwable> {
                    // A failed upload ends the chain here: the dialog closes, the error is logged
                    // and no profile request is sent.
                    override fun accept(t: Throwable?) {
                        dismissProgressDialog()
                        JLog.e("UploadManager", t)
                        ToastUtil.toast(this@UserProfileActivity, "上传头像失败")
                    }
                })
    }

    private fun modifyChineseName() {
        // The name shown when the dialog opens is captured to compare against the entered value.
        val text = tv_chinese_name.text
        modifyChineseNameDialog = AlterDialog.Builder(this@UserProfileActivity)
                .centerTitle("修改中文名")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .maxLength(7)
                .inputFilter(ChineseInputFilter())
                .input(text.toString(), "请输入中文名", object : AlterDialog.InputCallback {
                    override fun onInput(dialog: AlterDialog, input: CharSequence?): Boolean {
                        // Null or empty input shows a toast and returns false without sending a
                        // request.
                        if (input == null || input.isEmpty()) {
                            ToastUtil.toast(this@UserProfileActivity, "姓名不能为空")
                            return false
                        }
                        // Dismissed through the field set when the dialog was built.
                        modifyChineseNameDialog?.dismiss()
                        val result = input.toString()
                        if (result != text) {
                            UserModel.modifyUserProfile(realName = result)
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .compose(RxSchedulerHelper.io_main())
                                    .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                                        override fun onSuccess(t: Any) {
                                            ToastUtil.toast(this@UserProfileActivity, "修改中文名成功")
                                            val child = UserManager.updateCurrentChild(this@UserProfileActivity,
                                                    realName = result)
                                            if (child != null) {
                                                currentChild = child
                                                // ChangeNameEvent is posted only when UserManager
                                                // returned an updated child, and the view text is
                                                // updated either way.
                                                EventBus.getDefault().post(ChangeNameEvent(child))
                                            }
                                            tv_chinese_name.text = result
                                        }
                                    })
                        }
                        return true
                    }
                })
                .maxLength(10).inputType(InputType.TYPE_CLASS_TEXT)
                .show()
    }

    private fun modifyEnglishName() {
        val text = tv_english_name.text
        modifyEnglishNameDialog = AlterDialog.Builder(this@UserProfileActivity)
                .centerTitle("修改英文名")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputFilter(EnglishInputFilter())
                .maxLength(14)
                .input(text.toString(), "请输入英文名", object : AlterDialog.InputCallback {
                    // Unlike the Chinese name, input reaches the request without an emptiness
                    // check.
                    override fun onInput(dialog: AlterDialog, input: CharSequence?): Boolean {
                        modifyEnglishNameDialog?.dismiss()
                        val result = input.toString()
                        if (result != text) {
                            UserModel.modifyUserProfile(englishName = result)
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .compose(RxSchedulerHelper.io_main())
                                    .subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                                        override fun onSuccess(t: Any) {
                                            ToastUtil.toast(this@UserProfileActivity, "修改英文名成功")
                                            val child = UserManager.updateCurrentChild(this@UserProfileActivity,
                                                    englishName = result)
                                            // The text view is updated before currentChild, but
                                            // both happen in the same success callback.
                                            tv_english_name.text = result
                                            if (child != null) {
                                                currentChild = child
                                                EventBus.getDefault().post(ChangeNameEvent(child))
                                            }
                                        }
                                    })
                        }
                        return true
                    }
                })
                .maxLength(14).inputType(InputType.TYPE_CLASS_TEXT)
                .show()
    }

    /**
     * Dismisses any name dialog still showing so it does not stay attached to the destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        modifyChineseNameDialog?.dismiss()
        modifyEnglishNameDialog?.dismiss()
    }

    companion object {
        /**
         * Starts the activity with no extras; the child shown always comes from UserManager.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UserProfileActivity::class.java))
        }
    }
}
