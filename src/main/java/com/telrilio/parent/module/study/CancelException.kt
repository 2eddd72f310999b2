package com.telrilio.parent.module.study

/**
 * 取消异常
 */
class CancelException : Exception()
