/*
 * Sends check-in requests to this receiver as an explicit broadcast and hands them on to
 * CheckInService. The companion's start and startCancel each put one marker extra on an intent,
 * and the shared start stamps the action and component and sends it; onReceive reads those extras
 * back.
 */
package com.telrilio.parent.module.checkin

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.study.CheckInService

class CheckInBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores a null intent or any action other than the one the companion's start sets.
        if (null == intent || "com.ihow.dualteacher.parent.checkIn" != intent.action) {
            return
        }
        // The task extra is checked first, so an intent carrying both extras is handled as a task
        // and the cancel extra is ignored.
        if (intent.hasExtra("checkInTask")) {
            val checkInTask = intent.getParcelableExtra<CheckInTask>("checkInTask")
            // CANCEL tasks are not handed to the service
            if (checkInTask.type != CheckInActionType.CANCEL)
                CheckInService.start(context, checkInTask)
        } else if (intent.hasExtra("checkInTaskCancel")) {
            CheckInService.startCancel(context)
        }
    }

    companion object {
        fun start(context: Context, checkInTask: CheckInTask) {
            val intent = Intent()
            intent.putExtra("checkInTask", checkInTask)
            start(context, intent)
        }

        fun startCancel(context: Context) {
            val intent = Intent()
            intent.putExtra("checkInTaskCancel", true)
            start(context, intent)
        }

        fun start(context: Context, intent: Intent) {
            val ctx = context.applicationContext
            intent.action = "com.ihow.dualteacher.parent.checkIn"
            val pkg = ctx.packageName
            // Naming the component makes the broadcast explicit, so it reaches only this receiver
            // in the app's own package.
            intent.component = ComponentName(pkg, "com.telrilio.parent.module.checkin.CheckInBroadcastReceiver")
            ctx.sendBroadcast(intent)
        }
    }
}
