/*
 * Immutable holder for a share's title, description, link and thumbnail details.
 */
package com.telrilio.parent.module.share

data class ShareInfo(
        val title: String?, val description: String?, val url: String?,
        val imageType: Int, val thumbImage: String?, val thumbImageId: Int? = null)
