/*
 * Immutable value pairing a media id with an integer position and a date.
 */
package com.telrilio.parent.module.media

import java.util.Date

data class PositionByMedia(
    val mediaId: String,
    val position: Int,
    val date: Date
)
