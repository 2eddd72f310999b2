package com.telrilio.parent.event

import com.telrilio.parent.module.question.bean.QuestionEntity

//资源下载完成通知
class ResourceDownloadedEvent(val questionEntity: QuestionEntity? = null, val throwable: Throwable? = null)
