package com.telrilio.parent.module.common.bean

/**
 * Latest published version (app/version/getLatest), compared with the installed version code.
 */
data class AppVersion(
        val versionCode: Int
)
