package com.telrilio.parent.event

import com.telrilio.parent.module.user.bean.Child

// 切换child事件
class ChangeChildEvent(val child: Child)
