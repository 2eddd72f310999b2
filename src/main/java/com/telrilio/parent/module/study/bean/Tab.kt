/*
 * Holds a single tab's title text as an immutable value object.
 */
package com.telrilio.parent.module.study.bean

data class Tab(val title: String)
