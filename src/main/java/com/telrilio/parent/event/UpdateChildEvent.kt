package com.telrilio.parent.event

import com.telrilio.parent.module.user.bean.Child

// 更新孩子信息
class UpdateChildEvent(val child: Child)
