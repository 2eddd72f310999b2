package com.telrilio.parent.crash

/**
 * The step of the check-in recording in which an exception was caught.
 */
enum class CrashType {
    onRecordSuspend,
    initCheckInVideo,
    initCamera,
    startRecord,
    initMediaRecorder,
    stopRecord
}
