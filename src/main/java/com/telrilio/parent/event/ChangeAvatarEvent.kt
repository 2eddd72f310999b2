package com.telrilio.parent.event

import com.telrilio.parent.module.user.bean.Child

// 修改头像
class ChangeAvatarEvent(val child: Child)
