package com.telrilio.parent.module.question

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.listener.DownloadListener1

/**
 * Listener of a Downloader queue: the okdownload callbacks of each task, plus onBunchUpdate with
 * the share of the whole queue that has finished. Downloader feeds task starts in through
 * DownloadListener1's taskStart(task).
 */
abstract class MyDownloadListener : DownloadListener1() {

    /**
     * @param percent finished tasks over all materials, 0..100
     * @param task the task that just finished
     */
    open fun onBunchUpdate(percent: Int, task: DownloadTask) {}
}
