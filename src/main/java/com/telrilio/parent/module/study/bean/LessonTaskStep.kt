/*
 * Holds one lesson step: a non-null type, nullable display fields, and a listen-completed flag
 * that defaults to true.
 */
package com.telrilio.parent.module.study.bean

data class LessonTaskStep(val name: String?,
                          val type: String,
                          val status: String?,
                          val statusText: String?,
                          var listenCompletedFlag: Boolean? = true)
