package com.telrilio.parent.event

// 切换班级
class ChangeClassEvent
