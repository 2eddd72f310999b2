package com.telrilio.parent.module.common.bean

/**
 * Latest published version (app/version/getLatest), compared with the installed version code; the
 * update plug-in offers its name and notes and downloads the APK from downloadUrl.
 */
data class AppVersion(
        val versionCode: Int,
        val versionName: String? = null,
        val updateContent: String? = null,
        val downloadUrl: String? = null
)
