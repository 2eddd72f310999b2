/*
 * Builds cache subdirectories under the app's external cache directory and creates them on demand.
 * Directory names pass through `stringToMD5`, which hashes them only in release builds and keeps
 * them readable otherwise. A random UUID helper sits alongside.
 */
package com.telrilio.parent.module.common

import android.content.Context

import com.blankj.utilcode.util.FileUtils
import com.telrilio.parent.common.MyApp
import com.melmemex.utils.MD5Utils

import java.io.File
import java.util.UUID

fun getCheckInDir(context: Context): File {
    val checkInDir =File(context.externalCacheDir, stringToMD5("checkIn"))
    checkInDir.makeSureDirExist()
    return checkInDir
}

fun getCheckInDownloadDir(context: Context): File {
    // This directory is nested inside the check-in directory, so calling this creates both levels
    // if they are missing.
    val checkDownLoadInDir = File(getCheckInDir( context),stringToMD5("download"))
    checkDownLoadInDir.makeSureDirExist()
    return checkDownLoadInDir
}

fun getPhotoDir(context: Context): File {
    val photoDir =File(context.externalCacheDir, stringToMD5("photo"))
    photoDir.makeSureDirExist()
    return photoDir
}

fun getCheckInVideoDir(context: Context): File {
    val videoDir = File(context.externalCacheDir, stringToMD5("video"))
    videoDir.makeSureDirExist()
    return videoDir
}

fun File.makeSureDirExist() {
    // Does nothing when the directory already exists.
    FileUtils.createOrExistsDir(this)
}

/**
 * Example: "photo" stays "photo" in a non-release build but becomes its MD5 hex string in release.
 */
fun stringToMD5(string: String): String = if (MyApp.isRelease()) MD5Utils.stringToMD5(string) else string

fun getRandomUUID() :String{
    return UUID.randomUUID().toString()
}
