package com.telrilio.parent.event

/*
课程暂停
 */
class LessonSuspendEvent(val suspend: Boolean)
