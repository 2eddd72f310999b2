/*
 * Maps gender codes to labels; parse returns UNKNOW for null or any unmatched code.
 */
package com.telrilio.parent.module.user

enum class Gender(val displayName: String, val value: String) {
    MAN("男", "1"),
    WOMAN("女", "2"),
    UNKNOW("", "");

    companion object {
        fun parse(value: String?): Gender {
            return values().find { gender -> gender.value == value } ?: UNKNOW
        }
    }
}
