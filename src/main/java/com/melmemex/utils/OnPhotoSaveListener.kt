package com.melmemex.utils

import java.io.File

/**
 * saveBase64Image calls exactly one of these per call, or neither when no listener is passed.
 */
interface OnPhotoSaveListener {

    /**
     * 图片保存成功的结果回调
     *
     * @param path 保存的图片文件
     */
    fun onPhotoSaveSuccess(path: File)

    /**
     * 图片保存失败的结果回调
     */
    fun onPhotoSaveFail()
}
