/*
 * Pairs a token with a file key, and either may be null.
 */
package com.telrilio.parent.module.common.bean

data class QiniuToken(
        val token: String?,
        val fileKey: String?
)
