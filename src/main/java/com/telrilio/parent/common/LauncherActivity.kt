package com.telrilio.parent.common

import android.app.Activity
import android.os.Bundle
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.user.LoginActivity

/**
 * Entry of the app: a signed-in user goes straight to the main screen, anyone else to sign-in.
 */
class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (UserManager.isLogin(this)) {
            MainActivity.start(this)
        } else {
            LoginActivity.start(this)
        }
        finish()
    }
}
