package com.telrilio.parent.event

// 收掉签到底部信息卡
class DismissCheckInfoLayout
