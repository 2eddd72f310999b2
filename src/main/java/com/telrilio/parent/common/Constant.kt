package com.telrilio.parent.common

import android.Manifest
import com.telrilio.parent.BuildConfig

object Constant {

    /**
     * How long a question page waits without an answer before it shows its hint, in ms.
     */
    const val QUESTION_IDLE = 10_000L

    /**
     * Pages served by the web host; query parameters are appended by the caller.
     */
    object StaticHtml {
        const val COURSE_REPORTER = BuildConfig.WEB_URL + "/courseReport.html"
    }

    object Permission {
        // Recording a check-in video needs the camera and microphone, and stores the clips.
        val RECORD_PERMISSION = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val STORAGE_PERMISSION = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
