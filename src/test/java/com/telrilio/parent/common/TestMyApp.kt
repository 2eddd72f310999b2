package com.telrilio.parent.common

import com.telrilio.parent.AppTest

/** The app as the tests start it: the stand-in server's URL is the saved API setting before MyApp starts. */
class TestMyApp : MyApp() {
    override fun onCreate() {
        SwitchEnv().saveCurApiUrl(this, AppTest.server.url())
        super.onCreate()
    }
}
