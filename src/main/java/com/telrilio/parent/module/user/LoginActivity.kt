/*
 * First step of phone login. The user enters a number, and the send button is highlighted only
 * while the field holds 11 characters. Tapping the button checks the number again, closes the
 * keyboard and requests a code. On success it opens CodeActivity with that number. This screen
 * stays below it until a LoginEvent arrives and finishes it. Debug builds also show an environment
 * switcher that restarts the app after a switch.
 */
package com.telrilio.parent.module.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.telrilio.parent.R
import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.SwitchEnv
import com.telrilio.parent.common.WebViewActivity
import com.telrilio.parent.event.LoginEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.user.model.UserModel
import com.melmemex.app.BaseActivity
import com.melmemex.text.SimpleTextWatcher
import com.melmemex.utils.KeyBoardUtils
import com.melmemex.utils.ToastUtil
import com.melmemex.utils.ViewUtils
import com.melmemex.widget.SpecialEditTextView
import com.melmemex.widget.SpecialTextView
import com.trello.rxlifecycle2.android.ActivityEvent

import kotlin.collections.listOf

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LoginActivity : BaseActivity(), View.OnFocusChangeListener {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        EventBus.getDefault().register(this)
        // Both the focus listener and the text watcher call enableNextButton, so the highlight
        // follows the field's content.
        findViewById<SpecialEditTextView>(R.id.et_phone).onFocusChangeListener = this
        findViewById<SpecialEditTextView>(R.id.et_phone).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                enableNextButton()
            }
        })
        // The clickable part of the agreement text opens the agreement page in WebViewActivity.
        ViewUtils.setSpan(findViewById<TextView>(R.id.tv_agreement), R.string.agreement, object : View.OnClickListener {
            override fun onClick(v: View) {
                WebViewActivity.start(this@LoginActivity, "https://www.parentapp.example/agreement.html")
            }
        })
        findViewById<SpecialTextView>(R.id.btn_sendCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val phone = findViewById<SpecialEditTextView>(R.id.et_phone).text.toString()
                // The checks run in order: an empty field gets the first toast, and any other
                // length than 11 gets the second, e.g. 10 characters. Only 11 characters reach
                // sendCode.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.toast(this@LoginActivity, "请输入手机号")
                } else if (phone.length != 11) {
                    ToastUtil.toast(this@LoginActivity, "请输入正确的手机号")
                } else {
                    KeyBoardUtils.closeKeybord(this@LoginActivity, findViewById<SpecialEditTextView>(R.id.et_phone))
                    sendCode(phone, 1)
                }
            }
        })
        findViewById<SpecialEditTextView>(R.id.et_phone).requestFocus()
        developFun()
    }


    /**
     * On success the number is handed to CodeActivity, which starts its countdown at once.
     * Failures go to BaseSubscriber's default handling, and the user stays here.
     */
    private fun sendCode(phone: String, loginType: Int) {
        UserModel.sendCode(phone, loginType).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(object : BaseSubscriber<Any>(getProgressDialog(false)) {
            override fun onSuccess(t: Any?) {
                CodeActivity.start(this@LoginActivity, phone)
            }
        })
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        enableNextButton()
    }

    private fun enableNextButton() {
        // The highlight is visual only; the click handler repeats the length check, so the button
        // still responds when it is not selected.
        findViewById<SpecialTextView>(R.id.btn_sendCode).isSelected = findViewById<SpecialEditTextView>(R.id.et_phone).text?.length == 11
    }

    @Subscribe
    fun onReceivedLoginEvent(loginEvent: LoginEvent) {
        finish()
    }

    /**
     * 开发环境切换
     */
    fun developFun() {
        // Only debug builds, as reported by AppUtils.isAppDebug, show or wire the environment
        // switcher.
        if (AppUtils.isAppDebug()) {
            findViewById<LinearLayout>(R.id.env_layout).visibility = View.VISIBLE
            // Each entry pairs an environment name with three base addresses, the first of which
            // is the API address.
            val env = SwitchEnv(listOf(
                    SwitchEnv.EnviromentEntity("dev", "http://203.0.113.10:9103/", "http://parent-web-test.parentapp.example", "http://laya-app-test.parentapp.example"),
                    SwitchEnv.EnviromentEntity("uat", "http://parent-api-uat.parentapp.example/", "http://parent-web-uat.parentapp.example", "http://laya-app-uat.parentapp.example"),
                    SwitchEnv.EnviromentEntity("release", "http://parent-api.parentapp.example/", "http://parent-web.parentapp.example", "http://laya-app.parentapp.example")
            ))
            // The shown name is looked up from the API address MyApp currently holds.
            findViewById<TextView>(R.id.env_prompt).text = "当前环境: ${env.getEnvNameByApi(MyApp.getInstance().mApiUrl)}"
            findViewById<TextView>(R.id.env_url).text = MyApp.getInstance().mApiUrl
            findViewById<TextView>(R.id.env_prompt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    env.showSwithcer(this@LoginActivity, object : SwitchEnv.SwitchCallback {
                        override fun switchEnv(enviromentEntity: SwitchEnv.EnviromentEntity) {
                            findViewById<TextView>(R.id.env_prompt).text = "当前环境: ${enviromentEntity.envName}"
                            // Restarts the app, and the true argument also ends the current
                            // process, so everything is rebuilt under the chosen environment.
                            AppUtils.relaunchApp(true)
                        }
                    })
                }
            })
        }
    }


}
