/*
 * Keeps the logged-in parent's account as a UserEntity, stored as JSON under one key of the
 * USERPROFILE preference file, and answers questions about it. Most reads go through
 * getUserEntity, which parses that JSON on every call. Most writes go through saveUserEntity,
 * which stores only an entity that carries a non-empty token. The current child is an id kept in
 * SystemProfileUtils and looked up in the stored children list, so child reads and edits depend on
 * both stores agreeing. Login success, logout and token expiry drive navigation, broadcasts and
 * cache clearing from here.
 */
package com.telrilio.parent.common

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.telrilio.parent.R
import com.telrilio.parent.event.LoginEvent
import com.telrilio.parent.module.checkin.CheckInBroadcastReceiver
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.user.ChooseChildActivity
import com.telrilio.parent.module.user.Gender
import com.telrilio.parent.module.user.GradeType
import com.telrilio.parent.module.user.LoginActivity
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.module.user.bean.UserEntity
import com.telrilio.parent.module.user.clearCache
import com.jiongbull.jlog.JLog
import com.melmemex.app.ActivityStackManager
import com.melmemex.utils.EasyPreference
import com.melmemex.utils.StringUtils
import com.melmemex.utils.ToastUtil
import io.reactivex.Completable
import org.greenrobot.eventbus.EventBus

object UserManager {

    const val USERPROFILE = "user_profile"
    const val EXTRA_USERINFO = "userinfo"
    const val HAS_READ_CHECKINFO = "hasReadCheckInfo"
    //----------------------------------------
    fun getUserId(context: Context): String {
        return ""
    }

    /**
     * A null entity or an empty token skips the write entirely and leaves the previous record in
     * place; for example, updateToken(context, "") leaves the old token stored.
     */
    fun saveUserEntity(context: Context, userEntity: UserEntity?) {
        //有数据再保存
        if (!TextUtils.isEmpty(userEntity?.token)) {
            EasyPreference
                    .get(context, USERPROFILE)
                    .addString(EXTRA_USERINFO, Gson().toJson(userEntity))
                    .commit()
        }
    }


    /**
     * With no children, the login is refused by a toast and nothing is saved. Otherwise the entity
     * is stored, and the first child flagged isSelected becomes the current child and opens the
     * main screen. If no child is flagged, the user is sent to pick one.
     */
    fun doWhenLoginSuccess(context: Context, userEntity: UserEntity?) {
        val chrildrenList = userEntity?.childrenList
        if (chrildrenList.isNullOrEmpty()) {
            ToastUtil.toast(context, "登录失败,您还没有绑定的孩子")
        } else {
            saveUserEntity(context, userEntity)
            val child = chrildrenList?.firstOrNull {
                it.isSelected
            }
            if (child != null) {
                SystemProfileUtils.saveCurrentChild(context, child.id)
                MainActivity.start(context)
                EventBus.getDefault().post(LoginEvent())
            } else {
                ChooseChildActivity.start(context, true)
            }
        }
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON for UserEntity;
     * parse errors are logged rather than thrown.
     */
    fun getUserEntity(context: Context): UserEntity? {
        val jsonString = EasyPreference
                .get(context, USERPROFILE)
                .getString(EXTRA_USERINFO, "")

        var userEntity: UserEntity? = null
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                userEntity = Gson().fromJson(jsonString, UserEntity::class.java)
            }
        } catch (e: JsonSyntaxException) {
            JLog.e("getUserEntity", e)
            e.printStackTrace()
        }

        return userEntity
    }


    /**
     * Reads, modifies and writes back; if no entity is stored, nothing is written.
     */
    fun updateToken(context: Context, token: String) {
        val userEntity = getUserEntity(context)
        userEntity?.token = token
        saveUserEntity(context, userEntity)

    }

    /**
     * A null or empty list is ignored, so the stored children cannot be cleared this way.
     */
    fun updateChildren(context: Context, childrenList: ArrayList<Child>?) {
        if (!childrenList.isNullOrEmpty()) {
            val userEntity = getUserEntity(context)
            userEntity?.childrenList = childrenList
            saveUserEntity(context, userEntity)
        }
    }


    fun getToken(context: Context): String {
        val userEntity = getUserEntity(context)
        return userEntity?.token ?: ""
    }


    /**
     * The English name wins when it is non-empty, so "Amy" gives "Amy". Otherwise a non-empty
     * Chinese name gets the 宝宝 suffix. With neither name, or with no current child, the result is
     * null.
     */
    fun getChildDisplayName(context: Context): String? {
        var child = getCurrentChild(context) ?: return null
        var realName = child.chineseName
        var nickName = child.englishName





        return if (!nickName.isNullOrEmpty()) {
            nickName
        } else if (!realName.isNullOrEmpty()) {
            "$realName" + "宝宝"
        } else {
            null
        }

    }

    fun getPhone(context: Context): String? {
        val userEntity = getUserEntity(context)
        return userEntity?.mobile
    }


    fun getProtectPhone(context: Context): String {
        return StringUtils.hidePhone(getPhone(context))
    }

    /**
     * Login state depends only on whether a non-empty token is stored.
     */
    fun isLogin(context: Context): Boolean {
        return !TextUtils.isEmpty(getToken(context))
    }


    fun getCurrentChild(context: Context): Child? {
        val userEntity = getUserEntity(context) ?: return null


        val childList = userEntity.childrenList ?: return null
        return childList.firstOrNull {
            it.id == SystemProfileUtils.getCurrentChild(context)
        } ?: null
    }

    /**
     * Replaces the entry whose id equals the stored current-child id, whatever id the passed child
     * carries; nothing is saved when no entry matches.
     */
    fun updateCurrentChild(context: Context,child:Child) {
        val userEntity = getUserEntity(context) ?: return



        val childList = userEntity.childrenList ?: return
        val currentIndex = childList.indexOfFirst {
            it.id == SystemProfileUtils.getCurrentChild(context)
        }
        if (currentIndex>-1) {
            childList[currentIndex] = child
            userEntity.childrenList = childList
            saveUserEntity(context,userEntity)
        }else{
            return
        }

    }


    /**
     * Only supplied values are applied. An empty realName or avatarUrl, and an UNKNOW gender or
     * grade, are ignored. englishName is applied whenever it is non-null, so an empty string
     * clears it. Returns the updated child, or null when no entity, list or current child is
     * found.
     */
    fun updateCurrentChild(context: Context, realName: String? = null,
                           avatarUrl: String? = null,
                           englishName: String? = null,
                           birthday: Long? = null,
                           gender: Gender? = null,
                           gradeType: GradeType? = null
    ):Child?{
        val userEntity = getUserEntity(context) ?: return null

        val childList = userEntity.childrenList ?: return null
        var child = childList.firstOrNull {
            it.id == SystemProfileUtils.getCurrentChild(context)
        } ?: return null

        val currentIndex = childList.indexOf( child)

        if (!realName.isNullOrEmpty()) {
            child.chineseName = realName
        }
        if (!avatarUrl.isNullOrEmpty()) {
            child.avatarUrl = avatarUrl
        }
        if (englishName != null) {
            child.englishName = englishName
        }
        if (birthday != null) {
            child.birthdaySec = birthday
        }
        if (gender != null && gender != Gender.UNKNOW) {
            child.gender =gender.value
            child.genderText =gender.displayName
        }
        if (gradeType != null && gradeType != GradeType.UNKNOW) {
            child.grade =gradeType.value
            child.gradeText =gradeType.title
        }



        childList[currentIndex] = child
        userEntity.childrenList = childList
        saveUserEntity(context,userEntity)

        return child
    }

    fun hasReadCheckInfo(context: Context): Boolean {
        return EasyPreference
                .get(context, USERPROFILE)
                .getBoolean(HAS_READ_CHECKINFO, false)
    }

    fun markReadCheckInfo(context: Context) {
        EasyPreference
                .get(context, USERPROFILE)
                .addBoolean(HAS_READ_CHECKINFO, true)
                .commit()
    }


    /**
     * Cancels the check-in broadcast and clears the whole USERPROFILE file, which also resets the
     * check-info flag. Then the login screen starts and the activity stack is cleared. The
     * Completable returned is the one from clearCache.
     */
    fun loginOut(context: Context): Completable {
        CheckInBroadcastReceiver.startCancel(context)
        EasyPreference
                .get(context, USERPROFILE)
                .clearAll()
                .commit()
        LoginActivity.start(context)
        ActivityStackManager.getInstance().clear()

        return clearCache()
    }

    /**
     * Uses MyApp.getInstance() as the context. The Completable from loginOut is subscribed with
     * empty handlers, so neither its completion nor its error is acted on.
     */
    fun onTokenInvalid() {


        ToastUtil.toast(MyApp.getInstance(), R.string.tokenInvalid)

        loginOut(MyApp.getInstance()).subscribe({
        }){
        }
    }


}
