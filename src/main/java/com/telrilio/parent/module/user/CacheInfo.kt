/*
 * Immutable record of one cache category's type id, display title and size in bytes.
 */
package com.telrilio.parent.module.user

data class CacheInfo(val cacheType: Int, val title: String, val cacheSize: Long)
