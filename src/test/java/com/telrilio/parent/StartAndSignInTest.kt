/*
 * Launches the app signed out to reach login and signs in by phone and SMS code. It checks that
 * the stored token matches the server's, then relaunches straight into the main screen.
 */
package com.telrilio.parent

import com.telrilio.parent.common.UserManager
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class StartAndSignInTest : AppTest() {

    @Test
    fun signsInWithPhoneAndSmsCodeThenTheLauncherOpensTheMainScreen() {
        launch()
        startedActivity(LoginActivity::class.java)
        signIn()
        assertEquals(server.tokenOf(PHONE), UserManager.getToken(app))
        launch()
        startedActivity(MainActivity::class.java)
    }
}
