/*
 * Builds okdownload queues of download tasks, either from a question's course material URLs or
 * from student class record audio URLs, and runs each queue serially. Task start and end events go
 * to an optional MyDownloadListener. Both start methods overwrite the one shared mDownloadContext,
 * so stop() cancels only the queue started most recently. Callers reach the shared instance
 * through get().
 */
package com.telrilio.parent.module.question

import android.os.SystemClock
import android.util.Log

import com.telrilio.parent.module.media.bean.StudentClassRecord
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.kotlin.listener.createListener1

import java.io.File

/**
 * Singleton that downloads course materials and class record audio as serial queues.
 */
class Downloader private constructor() {

    /**
     * Minimum gap in milliseconds between progress callbacks, applied to the queue and to each
     * record task.
     */
    private val PROCESS_CB_INTERVAL = 500
    private val RETRY_INTERVAL = 1000
    /**
     * Null until a start method runs.
     */
    private var mDownloadContext: DownloadContext? = null

    fun startDownBunch(
        questionEntity: QuestionEntity,
        parentFile: File,
        downloadListeners: MyDownloadListener? = null
    ) {



        val startTime = SystemClock.uptimeMillis()

        // Tasks bound after commit() take this parent directory and callback interval.
        val queueSet = DownloadContext.QueueSet()
            .setParentPathFile(parentFile)
            .setMinIntervalMillisCallbackProcess(PROCESS_CB_INTERVAL)
            .commit()
        val diff = SystemClock.uptimeMillis() - startTime
        Log.d("BunchActivity", "before bind bunch task consume ${diff} ms")

        // If courseMaterialList is null, total stays 0, but no task is bound either, so the end
        // callback that divides by it never runs.
        var total = 0
        var current = 0
        questionEntity.courseMaterialList?.let { it ->
            it.forEach { material ->
                val fileUrl = material.fileUrl
                fileUrl?.let {
                    if(!it.isNullOrEmpty()){
                        // tag 34 carries the course material id of the task
                        queueSet.bind(it).addTag(34, material.courseMaterialId)
                    }
                }
            }
            total = it.size
            current = 0
        }

        mDownloadContext = queueSet.build()
        mDownloadContext?.startOnSerial(createListener1(
            { task, _ -> downloadListeners?.taskStart(task) },
            { _, _ -> },
            { task, _, _, _ -> },
            { _, _, _ -> },
            { task, _, _, _ ->
                current += 1
                // Multiplying before dividing keeps integer percentages, e.g. total 4 and the
                // third task ending gives 300 / 4 = 75.
                downloadListeners?.onBunchUpdate((current * 100) / total,task)
            }
        ))
    }

    fun startRecordDown(
        records:List<StudentClassRecord>,
        parentFile: File,
        downloadListeners: MyDownloadListener? = null
    ) {

        val queueSet = DownloadContext.QueueSet()
            .setParentPathFile(parentFile)
            .setMinIntervalMillisCallbackProcess(PROCESS_CB_INTERVAL)
            .commit()

        records.forEach {
            val url = it.answerAudioUrl ?: ""
            // return@forEach skips only this record, so a null URL, turned into "" above, adds no
            // task.
            if(url.isNullOrEmpty()){return@forEach}
            // The file name comes from the server response, and an already completed file is
            // downloaded again rather than passed.
            val task = DownloadTask.Builder(url, parentFile)
                .setFilenameFromResponse(true)
                .setAutoCallbackToUIThread(false)
                .setMinIntervalMillisCallbackProcess(PROCESS_CB_INTERVAL)
                .setPassIfAlreadyCompleted(false)
                .build()
            queueSet.bindSetTask(task)
        }

        mDownloadContext = queueSet.build()
        mDownloadContext?.startOnSerial(createListener1(
            { task, _ -> downloadListeners?.taskStart(task) },
            { _, _ -> },
            { task, _, _, _ -> },
            { _, _, _ -> },
            { task, _, _, _ ->
                Log.d("WQF", "progress task.file=${task.file} task.filename=${task.filename}")
            }
        ))
    }


    fun stop() {
        mDownloadContext?.stop()
    }

    companion object {
        private var instance: Downloader? = null
            get() {
                // The getter creates the instance on first read, so get()'s !! cannot throw, and
                // @Synchronized keeps two first callers from creating two instances.
                if (field == null) {
                    field = Downloader()
                }
                return field
            }
            set(value) {
                field = value
            }

        @Synchronized
        fun get(): Downloader {
            return instance!!
        }
    }
}
