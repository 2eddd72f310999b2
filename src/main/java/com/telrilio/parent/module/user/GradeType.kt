/*
 * Lists school grades with display titles and the string codes held in value. Parse looks a code
 * up in declaration order and falls back to UNKNOW for null or unmatched input.
 */
package com.telrilio.parent.module.user

enum class GradeType(val title: String, val value: String){
    SMALL("小班", "small"),
    MIDDLE("中班", "middle"),
    LARGE("大班", "large"),
    ONE("一年级", "1"),
    TWO("二年级", "2"),
    THREE("三年级", "3"),
    FOUR("四年级", "4"),
    FIVE("五年级", "5"),
    SIX("六年级", "6"),
    ///未知
    UNKNOW("未知", "");

    companion object {
        fun parse(value: String?):GradeType{
            return values().find { gradeType -> gradeType.value == value } ?: UNKNOW
        }
    }
}
