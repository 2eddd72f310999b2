/*
 * Stores the last playback position for audio and for video as Gson JSON with a timestamp, in a
 * preference file for the current child. Each kind has one key, so saving a new id overwrites the
 * previous entry instead of adding one. The getters read the entry back and drop it when
 * isSameDate rejects the stored date.
 */
package com.telrilio.parent.module.media

import android.content.Context

import com.google.gson.Gson
import com.telrilio.parent.module.common.SystemProfileUtils
import com.melmemex.utils.EasyPreference

import java.util.Date

const val MEDIAPOSITION = "mediaposition_"
const val AUDIOPOSITION = "audioposition_"
const val VIDEOPOSITION = "videoposition_"

fun saveAudioPosition(context: Context, id: String, position: Int) {
    // The file name joins the prefix with getCurrentChild, so a child that returns 7 uses
    // mediaposition_7 and children never share positions.
    EasyPreference.get(context, "${MEDIAPOSITION}${SystemProfileUtils.getCurrentChild(context)}")
            .addString(AUDIOPOSITION, Gson().toJson(PositionByMedia(id, position, Date())))
            .commit()
}

// A saved position is only returned on the day it was stored
fun getAudioPosition(context: Context): PositionByMedia? {
    val json = EasyPreference.get(context, "$MEDIAPOSITION${SystemProfileUtils.getCurrentChild(context)}")
            .getString(AUDIOPOSITION, "")
    return if (json.isNotEmpty()) {
        val positionByMedia = Gson().fromJson(json, PositionByMedia::class.java)
        if (isSameDate(positionByMedia.date, Date())) {
            positionByMedia
        } else {
            null
        }
    } else {
        null
    }
}

fun saveVideoPosition(context: Context, id: String, position: Int) {
    EasyPreference.get(context, "$MEDIAPOSITION${SystemProfileUtils.getCurrentChild(context)}")
            .addString(VIDEOPOSITION, Gson().toJson(PositionByMedia(id, position, Date())))
            .commit()
}

// A saved position is only returned on the day it was stored
fun getVideoPosition(context: Context): PositionByMedia? {
    val json = EasyPreference.get(context, "$MEDIAPOSITION${SystemProfileUtils.getCurrentChild(context)}")
            .getString(VIDEOPOSITION, "")
    // As with audio, a missing key reads as empty and yields null before Gson is called.
    return if (json.isNotEmpty()) {
        val positionByMedia = Gson().fromJson(json, PositionByMedia::class.java)
        if (isSameDate(positionByMedia.date, Date())) {
            positionByMedia
        } else {
            null
        }
    } else {
        null
    }
}
