/*
 * Second step of phone login: the user types the code sent to the number passed in through start,
 * and entering a full code sends a login request. LoginActivity opens this screen only after its
 * own code request succeeds, so the countdown starts at once. The resend button asks for a new
 * code. A successful login goes to UserManager, and a LoginEvent on EventBus then closes this
 * screen and LoginActivity alike.
 */
package com.telrilio.parent.module.user

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.telrilio.parent.R
import com.telrilio.parent.common.AlterDialog
import com.telrilio.parent.common.UserManager
import com.telrilio.parent.event.LoginEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.common.SystemProfileUtils
import com.telrilio.parent.module.user.bean.UserEntity
import com.telrilio.parent.module.user.model.UserModel
import com.soldeto.verifyedittext.IPhoneCode
import com.soldeto.verifyedittext.PhoneCode
import com.melmemex.app.BaseActivity
import com.melmemex.utils.KeyBoardUtils
import com.melmemex.widget.AuthCodeButton
import com.trello.rxlifecycle2.android.ActivityEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CodeActivity : BaseActivity() {
    companion object {
        /**
         * The number travels in the "phone" extra, which onCreate reads back; it is only shown and
         * reused for login and resending, never edited here.
         */
        fun start(context: Context, phone: String) {
            val intent = Intent(context, CodeActivity::class.java)
            intent.putExtra("phone", phone)
            context.startActivity(intent)
        }
    }

    /**
     * Kept so onDestroy can dismiss the back-press confirmation if it is still showing.
     */
    var confirmDialog: AlterDialog? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithCenterToolbar(R.layout.activity_login_code)
        // Registers onReceivedLoginEvent, which finishes this screen.
        EventBus.getDefault().register(this)
        val phone = intent.getStringExtra("phone")
        val textView = findViewById<TextView>(R.id.tv_phone_info)
        textView.text = "验证码已发送至:$phone"
        findViewById<AuthCodeButton>(R.id.authCodeButton).start()
        val phoneCode = findViewById<PhoneCode>(R.id.et_code)
        // Calls doLogin with the full code each time all digits are entered; partial input is
        // ignored.
        phoneCode.setOnVCodeCompleteListener(object : IPhoneCode.OnVCodeInputListener {
            override fun onCodeComplete(verificationCode: String) {
                doLogin(phone, verificationCode)
            }

            override fun onCodeIncomplete(verificationCode: String?) {
            }
        })
        //show soft keyboard
        findViewById<PhoneCode>(R.id.et_code).showKeyboard()

        //发送验证码
        val btnAuthCode = findViewById<AuthCodeButton>(R.id.authCodeButton)
        btnAuthCode.setOnAuthClickListener(object : AuthCodeButton.OnClickListener {
            override fun onclickAuthCode() {
                // Same request and type value 1 as LoginActivity; the countdown restarts only on
                // success, and failures go to BaseSubscriber's default handling. Binding to
                // DESTROY stops the callbacks from running after the activity is destroyed.
                UserModel.sendCode(phone, 1).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
                    override fun onSuccess(t: Any?) {
                        findViewById<AuthCodeButton>(R.id.authCodeButton).start()
                    }

                    override fun onFail(fail: Throwable?) {
                        super.onFail(fail)
                    }
                })
            }
        })
        findViewById<PhoneCode>(R.id.et_code).requestFocus()
    }

    @Subscribe
    fun onReceivedLoginEvent(loginEvent: LoginEvent) {
        finish()
    }

    private fun doLogin(phone: String, code: String) {
        val currentChild = SystemProfileUtils.getCurrentChild(this)
        // A stored child id above zero is sent with the login; zero or below sends null instead,
        // e.g. -1 becomes null.
        UserModel.login(phone, code, if (currentChild > 0) currentChild else null).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(loginSubscriber(phone))
    }

    private fun loginSubscriber(mobile: String):BaseSubscriber<UserEntity> {
        return object : BaseSubscriber<UserEntity>(getProgressDialog("正在登录...")) {
            override fun onSuccess(t: UserEntity?) {
                // If the server returns a user without a mobile, the typed number is filled in
                // before the user is handed on; a null result is passed on unchanged.
                if (t != null && t.mobile.isNullOrEmpty()) {
                    t.mobile = mobile
                }
                UserManager.doWhenLoginSuccess(this@CodeActivity, t)
            }

            override fun onFail(fail: Throwable?) {
                super.onFail(fail)
                // On failure the entered code is cleared and the keyboard reopened, so the user
                // can type it again right away.
                findViewById<PhoneCode>(R.id.et_code).clearText()
                KeyBoardUtils.openKeybord(this@CodeActivity, findViewById<PhoneCode>(R.id.et_code).editText)
            }
        }
    }

    override fun onBackPressed() {
        findViewById<PhoneCode>(R.id.et_code).hideKeyboard()
        // Back does not leave directly: only the positive button runs the default back handling,
        // and the negative one keeps the user waiting for the SMS.
        confirmDialog = AlterDialog.Builder(this)
                .centerTitle("提醒")
                .message("验证码的短信可能有延迟，确认返回吗？")
                .positiveText("确定")
                .negativeText("等待")
                .onPositive(View.OnClickListener { super.onBackPressed() })
                .show()
    }

    override fun onDestroy() {
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog?.dismiss()
        }
        super.onDestroy()
        // Stops the resend countdown.
        findViewById<AuthCodeButton>(R.id.authCodeButton).stop()
    }
}
