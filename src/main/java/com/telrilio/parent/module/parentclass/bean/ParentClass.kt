/*
 * Groups a title, cover URL and video URL, each possibly null.
 */
package com.telrilio.parent.module.parentclass.bean

/**
 * As a data class, equality compares all three fields.
 */
data class ParentClass(
    val title: String?,
    val coverUrl: String?,
    val videoUrl: String?,
)
