package com.telrilio.parent.event

//学习时长更新
class StudyTimeUpdateEvent
