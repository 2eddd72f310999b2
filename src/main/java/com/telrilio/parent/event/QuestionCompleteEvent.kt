package com.telrilio.parent.event

// 答题完成事件
class QuestionCompleteEvent
