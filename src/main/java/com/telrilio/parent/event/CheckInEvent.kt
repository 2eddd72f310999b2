package com.telrilio.parent.event

import com.telrilio.parent.module.checkin.bean.CheckInResult

/*
签到事件
 */

class CheckInEvent(val checkInResult: CheckInResult?)
