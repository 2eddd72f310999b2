/*
 * Rx wrappers that measure and clear the app's cache directories through the utilcode helpers.
 * getTotalCacheSize sets no scheduler, so the thread that runs the directory walk is whichever one
 * the subscriber picks. clearCache runs on the io scheduler and delivers its result on the main
 * thread. Exceptions inside each block go to onError instead of being thrown.
 */
package com.telrilio.parent.module.user

import android.content.Context

import com.blankj.utilcode.util.CleanUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.Utils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

fun getCacheSize(context: Context): Single<List<CacheInfo>> = Single.create { emitter ->
    try {
        val list = ArrayList<CacheInfo>()
        val application = Utils.getApp()
        val array = arrayListOf<File>(
            application.cacheDir,
            application.filesDir,
            application.externalCacheDir,
            File(PathUtils.getExternalAppFilesPath())
        )
        for (file in array) {
            FileUtils.getLength(file)
        }
        emitter.onSuccess(list)
    } catch (exception: Exception) {
        emitter.onError(exception)
    }
}


fun getTotalCacheSize(): Single<Long> = Single.create<Long> {
    try {
        val application = Utils.getApp()
        var size = 0L
        // Only the internal and external cache directories are summed. The files directories are
        // not part of this total.
        for (file in arrayListOf<File>(application.cacheDir, application.externalCacheDir)) {
            size += FileUtils.getLength(file)
        }
        it.onSuccess(size)
    } catch (exception: Exception) {
        it.onError(exception)
    }
}


fun clearCache(clearExternal: Boolean = false): Completable = Completable.create {
    try {
        CleanUtils.cleanInternalCache()
        CleanUtils.cleanExternalCache()
        if (clearExternal)
            // The userdata folder is emptied only on request, so by default the external app files
            // stay untouched.
            CleanUtils.cleanCustomDir(PathUtils.getExternalAppFilesPath() + "/userdata")
        it.onComplete()
    } catch (exception: Exception) {
        it.onError(exception)
    }
    it.onComplete()
}.subscribeOn(Schedulers.io())
    .unsubscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
