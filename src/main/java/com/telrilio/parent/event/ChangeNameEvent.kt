package com.telrilio.parent.event

import com.telrilio.parent.module.user.bean.Child

// 修改名字
class ChangeNameEvent(val child: Child)
