package com.telrilio.parent.event

// 关闭顶部消息
class DismissTopMessageEvent
